package com.velvilia.player

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fuera de la variante móvil se fuerza la orientación horizontal.
        if (!com.velvilia.player.BuildConfig.IS_MOBILE) {
            // Landscape is locked before setContent so the first composition already uses the
            // horizontal layout.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Runs before setContent so App draws behind the system bars from the first frame.
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
