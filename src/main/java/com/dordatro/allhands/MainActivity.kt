/*
 * Starts the app's UI: on creation it draws the window edge to edge under light status and
 * navigation bars, then sets AllHandsRoot as its Compose content.
 */
package com.dordatro.allhands

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dordatro.allhands.ui.AllHandsRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each bar gets the same color as both its light and dark scrim, so its tint stays fixed.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.parseColor("#F3EFE7"),
                android.graphics.Color.parseColor("#F3EFE7")
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.parseColor("#FFFCF8"),
                android.graphics.Color.parseColor("#FFFCF8")
            )
        )
        setContent {
            AllHandsRoot()
        }
    }
}
