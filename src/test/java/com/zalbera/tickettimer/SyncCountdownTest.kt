/*
 * Exercises server time sync and the in-app countdown against TicketSite servers, plus
 * formatCountdown's rules. syncTo waits for the sync button to return, so each assertion reads a
 * finished state; text joins a node's text found by substring so a regex can pull numbers from the
 * stats line.
 */
package com.zalbera.tickettimer

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalbera.tickettimer.time.formatCountdown
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SyncCountdownTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(prefix: String) = rule.onNode(hasText(prefix, substring = true))
        .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * The site answers 300 ms late with a Date one hour ahead, so the offset should read near 3600
     * s and the round trip at least the delay; the 1.5 s slack covers the Date header's
     * whole-second precision.
     */
    @Test fun syncShowsHostSamplesOffsetAndRoundTrip() = TicketSite(delayMillis = 300, date = { System.currentTimeMillis() + 3_600_000 }).use {
        rule.syncTo(it.url)
        rule.onNodeWithText("✅ 已對時：127.0.0.1").assertExists()
        val stats = Regex("最佳取樣 5/5　誤差補償 ([0-9.]+) 秒　RTT ([0-9]+) ms").find(text("最佳取樣"))!!
        assertEquals(3600.0, stats.groupValues[1].toDouble(), 1.5)
        assertTrue(stats.groupValues[2], stats.groupValues[2].toLong() in 300..1500)
    }

    @Test fun syncFailuresShowTheirErrorAndReenableTheButton() {
        // A malformed scheme must give the URL-format error.
        rule.syncTo("http//127.0.0.1")
        rule.onNodeWithText("⚠️ 網址格式不正確").assertExists()
        // The port of a closed server refuses connections, giving the generic failure.
        rule.syncTo(TicketSite().apply { close() }.url)
        rule.onNodeWithText("⚠️ 對時失敗，請檢查網址或網路").assertExists()
        rule.onNodeWithText("1. 校正伺服器時間").assertIsEnabled()
        // A reply without a Date header must also count as a failure, leaving no ✅ line.
        TicketSite(date = { null }).use { rule.syncTo(it.url) }
        rule.onNodeWithText("⚠️ 對時失敗，請檢查網址或網路").assertExists()
        rule.onNodeWithText("✅", substring = true).assertDoesNotExist()
    }

    @Test fun countdownToPickedTimeReachesGrab() {
        // The site's clock stands 6 s before a whole minute, ten minutes from now.
        val target = (System.currentTimeMillis() / 60_000 + 10) * 60_000
        TicketSite(date = { target - 6_000 }).use { rule.syncTo(it.url) }
        // The countdown asks for frames forever, so frames are stepped by hand from here on.
        rule.mainClock.autoAdvance = false
        rule.onNode(isToggleable()).performClick()
        rule.mainClock.advanceTimeByFrame()
        // The label shows the default target before a time is picked; the picker is then set to
        // the target's local hour and minute.
        rule.onNodeWithText("目標時間：12:00（秒算 00）").performClick()
        val at = Calendar.getInstance().apply { timeInMillis = target }
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("目標時間：%02d:%02d（秒算 00）".format(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))).assertExists()
        rule.mainClock.advanceTimeByFrame()
        // With about 6 s left, the display starts with 00:0 and shows centiseconds.
        rule.onNode(hasText("00:0", substring = true) and hasText(".", substring = true)).assertExists()
        // Real time must pass for the corrected clock to cross the target; 6.5 s does so, and one
        // more frame shows 搶！.
        Thread.sleep(6_500)
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("搶！").assertExists()
    }

    @Test fun formatCountdownRules() {
        assertEquals("01:05.43", formatCountdown(65_437))
        // Minutes are not capped: two hours gives 120.
        assertEquals("120:00.00", formatCountdown(7_200_000))
        assertEquals("搶！", formatCountdown(0))
        assertEquals("搶！", formatCountdown(-1))
    }
}
