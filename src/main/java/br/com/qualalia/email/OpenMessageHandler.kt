/*
 * Bundles the state holders and services needed to open a message into a (RealMailMessage) ->
 * Unit, so UI code can use it as a plain click callback. Invoking it delegates to
 * qualaliaEmailAppOpenMessage. The busy text, selected message, message list and screen are passed
 * as MutableState holders, so whatever that function writes into them is seen by every composable
 * reading the same holders.
 */
package br.com.qualalia.email

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor only stores references and does no work. One instance can be invoked repeatedly
 * with different messages.
 */
internal class OpenMessageHandler(
    private val scope: CoroutineScope,
    private val accounts: MutableState<List<MailAccountUi>>,
    private val busyText: MutableState<String>,
    private val credentialStore: SecureCredentialStore,
    private val mailTransport: MailTransport,
    private val selectedMessage: MutableState<RealMailDetail?>,
    private val messages: MutableState<List<RealMailMessage>>,
    private val screen: MutableState<Screen>,
    private val snackbar: SnackbarHostState,
) : (RealMailMessage) -> Unit {
    override fun invoke(message: RealMailMessage) {
        // The message goes last; the rest follows qualaliaEmailAppOpenMessage's parameter order.
        qualaliaEmailAppOpenMessage(
            scope,
            accounts,
            busyText,
            credentialStore,
            mailTransport,
            selectedMessage,
            messages,
            screen,
            snackbar,
            message,
        )
    }
}
