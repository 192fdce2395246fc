/*
 * Hosts the Compose control panel and turns its callbacks into system intents: opening the
 * overlay-permission settings for this package, and starting or stopping OverlayService. The
 * permission flag is Compose state refreshed in onResume, so the panel recomposes when the user
 * returns, while the running flag is read straight from OverlayService's companion state.
 */
package com.zalbera.tickettimer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalbera.tickettimer.ui.ControlPanel

class MainActivity : ComponentActivity() {
    // Read again on resume, as the user comes back from the overlay-permission screen.
    private var overlayGranted by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ControlPanel(
                    overlayGranted = overlayGranted,
                    overlayRunning = OverlayService.running,
                    onRequestOverlayPermission = {
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    },
                    onStartOverlay = { target ->
                        startService(Intent(this, OverlayService::class.java).apply {
                            // A null target sends no extra, which OverlayService treats as clock
                            // mode; otherwise the epoch-millisecond target rides along in the
                            // intent.
                            target?.let { putExtra(OverlayService.EXTRA_TARGET, it) }
                        })
                    },
                    onStopOverlay = { stopService(Intent(this, OverlayService::class.java)) },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        overlayGranted = Settings.canDrawOverlays(this)
    }
}
