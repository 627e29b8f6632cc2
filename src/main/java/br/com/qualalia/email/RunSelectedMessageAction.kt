/*
 * Runs a bulk action over selected messages that may belong to different accounts. For each
 * message it looks up the account and its saved password before calling the transport.
 */
package br.com.qualalia.email

import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore

internal suspend fun runSelectedMessageAction(
    targetMessages: List<RealMailMessage>,
    credentialStore: SecureCredentialStore,
    action: String,
    mailTransport: MailTransport,
    targetFolder: String,
    accounts: MutableState<List<MailAccountUi>>
) {
    // Executa acao em todas as mensagens marcadas, respeitando a conta de cada uma.
    targetMessages.forEach { message ->
        val account = accounts.value.firstOrNull { it.id == message.accountId }
            ?: error("Conta nao encontrada.")
        // A missing account or password throws IllegalStateException and stops the loop, so
        // messages already processed stay changed.
        val password = credentialStore.getPassword(account.id)
            ?: error("Senha da conta nao encontrada.")
        // As in openMessage, the uid is the text after the last '|' of the id.
        val uid = message.id.substringAfterLast('|').toLong()
        // Only "delete" and "move" are handled here; any other action skips every message.
        when (action) {
            "delete" -> mailTransport.delete(stored(account), password, message.folder, uid)
            "move" -> mailTransport.move(stored(account), password, message.folder, uid, targetFolder)
        }
    }
}
