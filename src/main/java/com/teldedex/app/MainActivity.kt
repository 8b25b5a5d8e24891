/*
 * Starts the app's Compose UI: on creation the activity sets HoreHeroApp, wrapped in
 * HoreHeroTheme, as its whole content and keeps no state of its own.
 */
package com.teldedex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.teldedex.app.ui.HoreHeroApp
import com.teldedex.app.ui.theme.HoreHeroTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HoreHeroTheme {
                HoreHeroApp()
            }
        }
    }
}
