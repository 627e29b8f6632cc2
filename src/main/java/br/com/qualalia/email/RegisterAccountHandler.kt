/*
 * Turns account registration into a function of email, password and name that a sign-in form can
 * call directly. The scope, snackbar, validation-busy flag, account store and navigation holders
 * are captured once here. qualaliaEmailAppRegisterAccount then receives the live holders, so any
 * changes it makes to the selected account, folder, title, search state or screen reach the UI
 * reading them.
 */
package br.com.qualalia.email

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.LocalAccountStore
import kotlinx.coroutines.CoroutineScope

internal class RegisterAccountHandler(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val accountValidationBusy: MutableState<Boolean>,
    private val context: Context,
    private val accounts: MutableState<List<MailAccountUi>>,
    private val accountStore: LocalAccountStore,
    private val selectedAccountId: MutableState<String?>,
    private val selectedFolder: MutableState<String>,
    private val expandedAccount: MutableState<String?>,
    private val title: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
) : (String, String, String) -> Unit {
    /**
     * The three form values are appended after the captured state, in the order
     * qualaliaEmailAppRegisterAccount declares. All three are String, so swapping email, password
     * or name would still compile and would only show up at run time.
     */
    override fun invoke(email: String, password: String, name: String) {
        qualaliaEmailAppRegisterAccount(
            scope,
            snackbar,
            accountValidationBusy,
            context,
            accounts,
            accountStore,
            selectedAccountId,
            selectedFolder,
            expandedAccount,
            title,
            searchOpen,
            screen,
            email,
            password,
            name,
        )
    }
}
