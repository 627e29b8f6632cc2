/*
 * Packs the shared state needed to delete a message into a one-argument function object. A list
 * screen can then take a single callback instead of six separate values. Calling it forwards
 * everything to qualaliaEmailAppDeleteMessageFromList.
 */
package br.com.qualalia.email

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope

internal class DeleteMessageHandler(
    private val scope: CoroutineScope,
    private val accounts: MutableState<List<MailAccountUi>>,
    private val messages: MutableState<List<RealMailMessage>>,
    private val credentialStore: SecureCredentialStore,
    private val mailTransport: MailTransport,
    private val snackbar: SnackbarHostState,
) : (RealMailMessage) -> Unit {
    /**
     * The accounts and messages are passed as MutableState holders rather than their values, so
     * the callee reads and writes the current state at call time.
     */
    override fun invoke(message: RealMailMessage) {
        qualaliaEmailAppDeleteMessageFromList(
            scope,
            accounts,
            messages,
            credentialStore,
            mailTransport,
            snackbar,
            message,
        )
    }
}
