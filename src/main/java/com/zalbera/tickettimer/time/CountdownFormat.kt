/*
 * Turns remaining milliseconds into a countdown string, collapsing zero or negative time to 搶！
 * rather than showing a negative reading.
 */
package com.zalbera.tickettimer.time

/** 將剩餘毫秒數格式化為 MM:SS.cc（百分秒）。 */
fun formatCountdown(remainingMillis: Long): String {
    if (remainingMillis <= 0L) return "搶！"
    // Truncates, not rounds: 65437 ms gives 01:05.43. Minutes can grow past two digits.
    val totalCenti = remainingMillis / 10L
    val minutes = totalCenti / 6000L
    val seconds = (totalCenti / 100L) % 60L
    val centi = totalCenti % 100L
    return "%02d:%02d.%02d".format(minutes, seconds, centi)
}
