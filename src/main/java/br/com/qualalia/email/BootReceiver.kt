/*
 * Restarts the notification monitor service after boot or an app update, but only when stored
 * accounts exist. Other broadcasts are ignored and failures are swallowed.
 */
package br.com.qualalia.email

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.qualalia.email.data.LocalAccountStore

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED &&
            intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        // A failed account load counts as no accounts, so nothing starts.
        val hasAccounts = runCatching { LocalAccountStore(context).load().isNotEmpty() }.getOrDefault(false)
        if (hasAccounts) {
            runCatching { EmailNotificationMonitorService.start(context) }
        }
    }
}
