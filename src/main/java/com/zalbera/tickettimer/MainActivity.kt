package com.zalbera.tickettimer

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.zalbera.tickettimer.ui.ControlPanel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ControlPanel(
                    overlayGranted = Settings.canDrawOverlays(this),
                    overlayRunning = false,
                    onRequestOverlayPermission = {},
                    onStartOverlay = {},
                    onStopOverlay = {},
                )
            }
        }
    }
}
