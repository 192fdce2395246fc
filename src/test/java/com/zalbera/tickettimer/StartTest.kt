/*
 * Checks only that launching MainActivity shows the control panel title and an enabled sync
 * button, with no network or overlay involved.
 */
package com.zalbera.tickettimer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launcherShowsControlPanel() {
        rule.onNodeWithText("🎟️ 搶票對時器").assertExists()
        rule.onNodeWithText("1. 校正伺服器時間").assertIsEnabled()
    }
}
