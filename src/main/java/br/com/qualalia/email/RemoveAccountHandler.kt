/*
 * Packages removal of a stored account as a (String) -> Unit that takes the account id, so an
 * account list can call it directly. It captures both the secure credential store and the local
 * account store, along with the selection and navigation holders. qualaliaEmailAppRemoveAccount
 * receives all of these to act on, and whatever it changes in the holders shows up in the UI that
 * reads them.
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
 * The constructor parameters mirror the callee's order, which starts with the two stores rather
 * than the coroutine scope that the other handlers take first. Callers must follow this order.
 */
internal class RemoveAccountHandler(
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
     * As with the other handlers, the MutableState holders themselves are passed, so the callee
     * works on live state rather than on copies of the values.
     */
    override fun invoke(accountId: String) {
        // The arguments follow qualaliaEmailAppRemoveAccount's parameter order, with the account id
        // passed last.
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
