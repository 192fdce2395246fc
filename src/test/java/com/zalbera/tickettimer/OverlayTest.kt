/*
 * Robolectric tests drive MainActivity's panel against a local TicketSite and check the overlay
 * flow: the permission-screen intent and its re-read on resume, then the floating window in clock
 * and countdown modes. Services are not run here by themselves, so each test takes the intent the
 * activity started and builds OverlayService from it by hand, reading the overlay text through the
 * shadow window manager.
 */
package com.zalbera.tickettimer

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Null when no TextView is attached, which is how the test confirms that destroying the
     * service removed the window.
     */
    private fun overlayText() = Shadow.extract<ShadowWindowManagerImpl>(rule.activity.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<TextView>().singleOrNull()?.text?.toString()

    private fun startedOverlay(): Intent = shadowOf(rule.activity).nextStartedService.also {
        assertEquals(OverlayService::class.java.name, it.component!!.className)
    }

    @Test fun permissionScreenOpensAndIsReadAgainOnResume(): Unit = TicketSite().use {
        rule.syncTo(it.url)
        rule.onNodeWithText("2. 授權浮窗權限").performClick()
        val screen = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.action)
        assertEquals("package:com.zalbera.tickettimer", screen.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // Going to STARTED and back to RESUMED runs onResume, which re-reads the now-granted
        // permission, so the button label changes.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil { rule.onAllNodesWithText("2. 啟動浮窗").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun floatingWindowShowsClockOrCountdownAndStops(): Unit = TicketSite().use {
        ShadowSettings.setCanDrawOverlays(true)
        // Recreated so the activity starts with the permission already granted.
        rule.activityRule.scenario.recreate()
        rule.syncTo(it.url)
        rule.onNodeWithText("2. 啟動浮窗").performClick()
        // No target extra was sent, so the window must show the clock pattern.
        val clock = Robolectric.buildService(OverlayService::class.java, startedOverlay()).create().startCommand(0, 1)
        assertTrue(overlayText()!!.matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d")))
        rule.onNodeWithText("停止浮窗").performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(rule.activity).nextStoppedService.component!!.className)
        clock.destroy()
        assertEquals(null, overlayText())
        rule.onNodeWithText("2. 啟動浮窗").assertExists()

        // Frames are stepped by hand, as in the countdown test; after toggling, the started
        // intent's target must fall at 12:00:00.000 local time.
        rule.mainClock.autoAdvance = false
        rule.onNode(isToggleable()).performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("2. 啟動浮窗").performClick()
        val intent = startedOverlay()
        val target = Calendar.getInstance().apply { timeInMillis = intent.getLongExtra(OverlayService.EXTRA_TARGET, 0) }
        assertEquals(listOf(12, 0, 0, 0), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map(target::get))
        val countdown = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        // Idling 20 ms lets the 10 ms tick run at least once with the target set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(overlayText()!!.matches(Regex("\\d+:\\d\\d\\.\\d\\d")))
        countdown.destroy()
    }
}
