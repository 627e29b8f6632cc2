/*
 * Polls each account's inbox and passes the fetched message list to the notification bookkeeping.
 * It handles one account at a time, directly in the caller, since nothing here suspends or
 * launches work.
 */
package br.com.qualalia.email

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.SecureCredentialStore

internal fun checkInboxNotifications(
    accounts: MutableState<List<MailAccountUi>>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    notificationStore: MailNotificationStore,
    context: Context,
) {
    // Each account runs inside runCatching, so an exception for one account is swallowed and the
    // loop moves on to the next. That exception may come from the credential lookup, the transport
    // or the notification code.
    accounts.value
        .forEach { account ->
            runCatching {
                // An account with no stored password is skipped. return@forEach leaves only this
                // account's lambda, which is allowed through runCatching because it is inline.
                val password = credentialStore.getPassword(account.id) ?: return@forEach
                val inbox = mailTransport.listMessages(stored(account), password, "INBOX", "")
                qualaliaEmailAppRememberInboxForNotifications(notificationStore, context, account.id, inbox)
            }
        }
}
