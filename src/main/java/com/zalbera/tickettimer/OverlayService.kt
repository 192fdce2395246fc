/*
 * Draws a non-focusable text window over other apps and rewrites it every 10 ms on the main
 * thread, showing either the countdown to a target or the corrected clock time. onCreate adds the
 * window and starts the tick loop, onStartCommand only swaps the target, and onDestroy stops the
 * loop before removing the window. The companion's running flag is Compose state, so the control
 * panel reacts when the service comes and goes.
 */
package com.zalbera.tickettimer

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalbera.tickettimer.time.TimeSync
import com.zalbera.tickettimer.time.formatCountdown
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 浮窗：在其他應用程式上層顯示倒數（有目標時）或校正後的時間（精確到百分秒），持續更新。
 * 目標時刻由 Intent 的 [EXTRA_TARGET] 帶入；再次啟動會換成新的目標。
 */
class OverlayService : Service() {
    companion object {
        const val EXTRA_TARGET = "target"
        /**
         * Set only by this service: true from window creation until destruction, and observable by
         * composables anywhere.
         */
        var running by mutableStateOf(false)
            private set
    }

    private val handler = Handler(Looper.getMainLooper())
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss.SS").withZone(ZoneId.systemDefault())
    private lateinit var view: TextView
    private var target: Long? = null

    private val tick = object : Runnable {
        override fun run() {
            val now = TimeSync.currentExactTimeMillis()
            // With a target the text is the remaining time, e.g. target - now = 65437 gives
            // 01:05.43; without one the corrected instant is shown in the device zone as
            // HH:mm:ss.SS.
            view.text = target?.let { formatCountdown(it - now) } ?: clock.format(Instant.ofEpochMilli(now))
            // Re-posts itself, so the loop keeps running until removeCallbacks in onDestroy.
            handler.postDelayed(this, 10)
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        view = TextView(this).apply {
            textSize = 28f
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC000000.toInt())
            setPadding(24, 8, 24, 8)
        }
        // Not focusable, so the app underneath keeps its touches and keys.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        running = true
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without the extra clears the target and returns to clock mode; the
        // 0L default is never used because the extra is checked first.
        target = intent?.takeIf { it.hasExtra(EXTRA_TARGET) }?.getLongExtra(EXTRA_TARGET, 0L)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view)
        running = false
        super.onDestroy()
    }
}
