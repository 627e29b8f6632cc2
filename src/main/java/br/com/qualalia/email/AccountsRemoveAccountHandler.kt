/*
 * Wraps account removal as a (String) -> Unit, so a screen receives one callback that takes only
 * an account id. The handler keeps the app's shared states, stores, context, scope and snackbar.
 * Each call forwards them, with the id, to qualaliaEmailAppRemoveAccount, which does the removal.
 */
package br.com.qualalia.email

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as the other remove handler. Because it holds MutableState references and not
 * snapshots, later changes to accounts, selection or screen are seen when it runs.
 */
internal class AccountsRemoveAccountHandler(
    private val credentialStore: SecureCredentialStore,
    private val accountStore: LocalAccountStore,
    private val context: Context,
    private val accounts: MutableState<List<MailAccountUi>>,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<RealMailMessage>>,
    private val selectedMessage: MutableState<RealMailDetail?>,
    private val selectedAccountId: MutableState<String?>,
    private val selectedFolder: MutableState<String>,
    private val title: MutableState<String>,
    private val screen: MutableState<Screen>,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    /**
     * Does no work of its own. An id that matches no account makes the forwarded function return
     * with nothing changed, and the device deregistration it starts runs on the stored scope.
     */
    override fun invoke(accountId: String) {
        // The account id goes last and everything before it is passed unchanged. Reordering these
        // lines would send values to the wrong parameters.
        qualaliaEmailAppRemoveAccount(
            credentialStore,
            accountStore,
            context,
            accounts,
            scope,
            messages,
            selectedMessage,
            selectedAccountId,
            selectedFolder,
            title,
            screen,
            snackbar,
            accountId,
        )
    }
}
