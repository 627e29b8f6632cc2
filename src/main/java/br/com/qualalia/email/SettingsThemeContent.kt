/*
 * Renders a theme picker with a bold heading and two radio rows, one reporting false and one
 * reporting true for the dark-theme flag. The composable keeps no state: it reads the selection
 * from darkTheme, and each click only sends the chosen value through onDarkThemeChange, so the
 * caller must store that value and recompose before the selection moves.
 */
package br.com.qualalia.email

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SettingsTheme(
    colors: AppChromeColors,
    darkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Tema",
            color = colors.accentText,
            fontWeight = FontWeight.Bold
        )
        // Both the whole row and its radio button send false, so a tap anywhere on the line picks
        // this option. Tapping it while it is already selected still calls the callback with false
        // again.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDarkThemeChange(false) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(
                selected = !darkTheme,
                onClick = { onDarkThemeChange(false) }
            )
            Text(
                text = "Claro",
                modifier = Modifier.padding(start = 6.dp),
                color = colors.primaryText
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDarkThemeChange(true) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(
                selected = darkTheme,
                onClick = { onDarkThemeChange(true) }
            )
            Text(
                text = "Escuro",
                modifier = Modifier.padding(start = 6.dp),
                color = colors.primaryText
            )
        }
    }
}
