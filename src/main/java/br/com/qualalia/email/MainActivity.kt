/*
 * Sets the activity's Compose content. It reads a saved dark-theme flag from private preferences
 * and holds that flag and a splash flag as remembered state. It then wraps the main content in the
 * app theme and passes down the preferences and both state holders.
 */
package br.com.qualalia.email

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import br.com.qualalia.email.ui.QualaliaEmailTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val prefs = remember { getSharedPreferences("qualalia_email_appearance", MODE_PRIVATE) }
            val darkTheme = remember { mutableStateOf(prefs.getBoolean("dark_theme", false)) }
            val showSplash = remember { mutableStateOf(true) }

            // Keyed on the flag's value, so this effect restarts each time the value changes.
            LaunchedEffect(darkTheme.value) {
                applyDarkTheme(this@MainActivity, darkTheme)
            }

                LaunchedEffect(Unit) {
                    hideSplash(showSplash)
                }

            QualaliaEmailTheme(darkTheme = darkTheme.value) {
                MainContent(prefs = prefs, showSplash = showSplash, darkTheme = darkTheme)
            }
        }
    }
}
