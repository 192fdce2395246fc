/*
 * Builds a Compose screen that syncs against a ticket site's server clock, lets the user pick a
 * target time of day, and starts or stops a floating overlay. ControlPanel keeps all its state in
 * remembered Compose state and runs TimeSync.sync in the composition's coroutine scope. It copies
 * a successful result into that state, or stores the failure message. The result and overlay
 * section appears only after a successful sync. CountdownText and resolveTargetMillis both read
 * TimeSync.currentExactTimeMillis, so targets are measured against the corrected clock.
 */
package com.zalbera.tickettimer.ui

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbera.tickettimer.time.TimeSync
import com.zalbera.tickettimer.time.formatCountdown
import kotlinx.coroutines.launch
import java.util.Calendar

@Composable
fun ControlPanel(
    overlayGranted: Boolean,
    overlayRunning: Boolean,
    onRequestOverlayPermission: () -> Unit,
    onStartOverlay: (targetMillis: Long?) -> Unit,
    onStopOverlay: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var url by remember { mutableStateOf("kktix.com") }
    var syncing by remember { mutableStateOf(false) }
    // Stays null until the first successful sync and gates the whole result section. A later
    // failed sync only sets error, so the earlier result stays on screen.
    var syncedHost by remember { mutableStateOf<String?>(null) }
    var offsetMillis by remember { mutableLongStateOf(0L) }
    var bestRtt by remember { mutableLongStateOf(0L) }
    var samplesOk by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }

    var useTarget by remember { mutableStateOf(false) }
    // Defaults to 12:00. These values also prefill the time picker, so it reopens at the last
    // picked time.
    var targetHour by remember { mutableIntStateOf(12) }
    var targetMinute by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("🎟️ 搶票對時器", style = MaterialTheme.typography.headlineMedium)

        // 步驟 1：輸入網址 → 校正
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("目標售票網站：", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("kktix.com") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // Clears any old error and sets syncing before launching. The flag disables this
            // button, so a second sync cannot overlap a running one.
            Button(
                onClick = {
                    error = null
                    syncing = true
                    scope.launch {
                        // Returns a Result, handled by onSuccess and onFailure below. When there
                        // is no message, a fixed fallback text is used.
                        TimeSync.sync(url)
                            .onSuccess {
                                syncedHost = it.host
                                offsetMillis = it.offsetMillis
                                bestRtt = it.bestRttMillis
                                samplesOk = it.samplesOk
                            }
                            .onFailure { error = it.message ?: "對時失敗" }
                        // Runs after either branch, so the button is enabled again whether the
                        // sync succeeded or failed.
                        syncing = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncing,
            ) {
                Text(if (syncing) "校正中…（取樣 5 次）" else "1. 校正伺服器時間")
            }
        }

        error?.let {
            Text("⚠️ $it", color = MaterialTheme.colorScheme.error)
        }

        // 步驟 2：結果 + 倒數目標
        syncedHost?.let { host ->
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("✅ 已對時：$host", color = Color(0xFF2E7D32))
                // Shows the offset in seconds with three decimals. For example, 1234 ms displays
                // as 1.234 and -56 ms as -0.056.
                Text(
                    "最佳取樣 $samplesOk/5　誤差補償 ${"%.3f".format(offsetMillis / 1000.0)} 秒　RTT $bestRtt ms",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = useTarget, onCheckedChange = { useTarget = it })
                    Text("　倒數到搶票時間")
                }

                if (useTarget) {
                    // Opens a 24-hour picker. Its callback writes targetHour and targetMinute,
                    // which restarts the effect in CountdownText with the new time.
                    OutlinedButton(
                        onClick = {
                            TimePickerDialog(
                                context,
                                { _, h, m -> targetHour = h; targetMinute = m },
                                targetHour,
                                targetMinute,
                                true,
                            ).show()
                        },
                    ) {
                        Text("目標時間：%02d:%02d（秒算 00）".format(targetHour, targetMinute))
                    }
                    CountdownText(targetHour, targetMinute)
                }

                // 步驟 3：浮窗
                if (!overlayGranted) {
                    Text("需要「顯示在其他應用程式上層」權限才能浮窗", style = MaterialTheme.typography.bodySmall)
                    Button(onClick = onRequestOverlayPermission, modifier = Modifier.fillMaxWidth()) {
                        Text("2. 授權浮窗權限")
                    }
                } else if (!overlayRunning) {
                    Button(
                        onClick = {
                            val target = if (useTarget) {
                                // Resolved when the button is pressed, not when the time was
                                // picked. A null target starts the overlay without a countdown.
                                resolveTargetMillis(targetHour, targetMinute)
                            } else {
                                null
                            }
                            onStartOverlay(target)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("2. 啟動浮窗")
                    }
                } else {
                    // The overlay flags come from the caller, so this button only reports the stop
                    // request. The caller must update overlayRunning to switch the label back.
                    Button(onClick = onStopOverlay, modifier = Modifier.fillMaxWidth()) {
                        Text("停止浮窗")
                    }
                }
            }
        }
    }
}

@Composable
private fun CountdownText(hour: Int, minute: Int) {
    var remaining by remember { mutableLongStateOf(0L) }
    // Keyed on hour and minute, so the loop restarts on each new pick. withFrameMillis suspends
    // until the next frame, so remaining updates once per frame. The loop ends when the effect
    // leaves composition.
    LaunchedEffect(hour, minute) {
        // Resolved once per picked time, so once the target passes the countdown shows "搶！"
        // instead of rolling to the next day.
        val target = resolveTargetMillis(hour, minute)
        while (true) {
            remaining = target - TimeSync.currentExactTimeMillis()
            withFrameMillis { }
        }
    }
    // Uses 3 s and 10 s thresholds. For example, 5000 ms is yellow. Negative values after the
    // target has passed are red. remaining starts at 0, so the first frame is red until the effect
    // runs.
    val color = when {
        remaining < 3_000L -> Color(0xFFFF3B30)
        remaining < 10_000L -> Color(0xFFFFCC00)
        else -> Color(0xFF34C759)
    }
    Text(
        formatCountdown(remaining),
        color = color,
        fontSize = 44.sp,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Returns the next occurrence of hour:minute on the corrected clock, using the device's default
 * time zone. For example, at 14:30, picking 15:00 gives today at 15:00, while picking 12:00 gives
 * tomorrow at 12:00.
 */
private fun resolveTargetMillis(hour: Int, minute: Int): Long {
    val now = TimeSync.currentExactTimeMillis()
    val cal = Calendar.getInstance()
    cal.timeInMillis = now
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    // Seconds and milliseconds are zeroed so the target falls exactly on the minute boundary.
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    // Uses <= so a target equal to now also moves to the next day. Only one day is added, which is
    // enough because the time was set within today's date.
    if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_MONTH, 1)
    return cal.timeInMillis
}
