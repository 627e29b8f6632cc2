/*
 * Settings screen for the account passed in. It shows its name, address, IMAP and SMTP endpoints
 * and a remove button, while the theme switch and the notification test are always drawn. The
 * screen holds no state: the theme value comes from the caller, and every change or action is
 * reported through the callbacks.
 */
package br.com.qualalia.email

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Account details, theme and notification test. With no account only the theme and the test
 * button are shown. onRemoveAccount removes the shown account.
 */
@Composable
internal fun SettingsScreen(
    modifier: Modifier,
    selectedAccount: MailAccountUi?,
    darkTheme: Boolean,
    colors: AppChromeColors,
    onDarkThemeChange: (Boolean) -> Unit,
    onTestNotification: () -> Unit,
    onRemoveAccount: (String) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.listBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Account details appear only when an account is given, at the top above the theme
        // controls.
        if (selectedAccount != null) {
            Text(text = selectedAccount.displayName, color = colors.primaryText, fontWeight = FontWeight.Bold)
            Text(text = selectedAccount.email, color = colors.emailText)
            // Each server line reads host:port followed by the security mode in parentheses, for
            // example "IMAP: mail.example.com:993 (ssl)".
            Text(
                text = "IMAP: ${selectedAccount.imapHost}:${selectedAccount.imapPort} (${selectedAccount.imapSecurity})",
                color = colors.secondaryText,
            )
            Text(
                text = "SMTP: ${selectedAccount.smtpHost}:${selectedAccount.smtpPort} (${selectedAccount.smtpSecurity})",
                color = colors.secondaryText,
            )
        }
        // SettingsTheme gets the current flag and reports the new one through onDarkThemeChange.
        SettingsTheme(colors, darkTheme, onDarkThemeChange)
        Button(onClick = onTestNotification) { Text("Testar notificacao") }
        // The remove button is placed last, and its callback receives the shown account's id.
        if (selectedAccount != null) {
            OutlinedButton(onClick = { onRemoveAccount(selectedAccount.id) }) { Text("Remover conta") }
        }
    }
}
