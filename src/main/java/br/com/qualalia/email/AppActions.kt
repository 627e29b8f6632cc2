/*
 * Runs the app's account and mail operations against shared Compose state. Each action reads the
 * MutableState holders it is given, launches on the passed scope, does network and storage work
 * inside Dispatchers.IO, and writes results back to the states in the launched coroutine. Failures
 * are caught by runCatching and shown as a snackbar through tell. Message actions resync the list
 * through syncCurrent afterwards, and account registration and removal start or stop the
 * notification monitor service.
 */
package br.com.qualalia.email

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import br.com.qualalia.email.data.ComposePayload
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * showSnackbar suspends until the snackbar goes away, so each one gets its own coroutine and the
 * caller doesn't wait.
 */
internal fun tell(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    scope.launch { snackbar.showSnackbar(text) }
}

/**
 * ANDROID_ID, or "android" where the device has none, as the service does.
 */
internal fun deviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "android"

/**
 * A missing account or a missing stored password throws IllegalStateException through error. The
 * callers' runCatching turns it into a snackbar showing that message.
 */
private fun accountWithPassword(
    accounts: MutableState<List<MailAccountUi>>,
    credentialStore: SecureCredentialStore,
    accountId: String,
): Pair<MailAccountUi, String> {
    val account = accounts.value.firstOrNull { it.id == accountId } ?: error("Conta nao encontrada.")
    val password = credentialStore.getPassword(account.id) ?: error("Senha da conta nao encontrada.")
    return account to password
}

/**
 * Lists folderName with queryText for the selected account, or for every account when none is
 * selected. One account's failure is told and the others still load.
 */
internal fun syncCurrent(
    scope: CoroutineScope,
    filter: MutableState<MessageListFilter>,
    selectedAccountId: MutableState<String?>,
    accounts: MutableState<List<MailAccountUi>>,
    snackbar: SnackbarHostState,
    isRefreshing: MutableState<Boolean>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    folderName: MutableState<String>,
    queryText: MutableState<String>,
    messages: MutableState<List<RealMailMessage>>,
    selectedMessageIds: MutableState<Set<String>>,
    notificationStore: MailNotificationStore,
    context: Context,
    showNewMessagesOnTop: Boolean = false,
    allFolders: Boolean = false,
) {
    // A null selection keeps every account. A selected id that no longer exists gives no targets,
    // and the sync then clears the message list.
    val targets = accounts.value.filter { selectedAccountId.value == null || it.id == selectedAccountId.value }
    // Folder and query are read before launching, so the sync uses the values current at the call.
    val folder = folderName.value
    val query = queryText.value
    isRefreshing.value = true
    scope.launch {
        val loaded = mutableListOf<RealMailMessage>()
        val folders = mutableMapOf<String, List<MailFolderUi>>()
        // Accounts are synced one after another. A failing account is reported and the loop goes
        // on, so the others' results still replace the list.
        targets.forEach { account ->
            runCatching {
                val password = credentialStore.getPassword(account.id) ?: error("Senha da conta nao encontrada.")
                withContext(Dispatchers.IO) {
                    loaded += mailTransport.listMessages(account.toStoredAccount(), password, folder, query)
                    // Folder lists are fetched only when allFolders is set, keyed by account id.
                    if (allFolders) folders[account.id] = loadFolders(mailTransport, account, password).map { it.toUi() }
                }
            }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao sincronizar ${account.email}.") }
        }
        val before = messages.value.map { it.id }.toSet()
        // sortedBy on a Boolean is stable and puts false first, so new ids move ahead of known
        // ones and each group keeps the transport's order. Example: before {a,b} and loaded
        // [a,c,b,d] give [c,d,a,b].
        messages.value = if (showNewMessagesOnTop) loaded.sortedBy { it.id in before } else loaded
        // Cleared because selected ids may be missing from the new list.
        selectedMessageIds.value = emptySet()
        // Only accounts with freshly loaded folders are replaced. The others keep their current
        // folder lists, and that includes accounts whose fetch failed.
        if (folders.isNotEmpty()) accounts.value = accounts.value.map { a -> folders[a.id]?.let { a.copy(folders = it) } ?: a }
        isRefreshing.value = false
        // Runs after isRefreshing is reset, so the refresh indicator doesn't wait for the
        // notification check.
        withContext(Dispatchers.IO) { checkInboxNotifications(accounts, credentialStore, mailTransport, notificationStore, context) }
    }
}

/**
 * Shows a busy text while the message loads. On success it stores the detail, marks the list row
 * read locally and opens the reader. busyText is cleared after either outcome.
 */
internal fun qualaliaEmailAppOpenMessage(
    scope: CoroutineScope,
    accounts: MutableState<List<MailAccountUi>>,
    busyText: MutableState<String>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    selectedMessage: MutableState<RealMailDetail?>,
    messages: MutableState<List<RealMailMessage>>,
    screen: MutableState<Screen>,
    snackbar: SnackbarHostState,
    message: RealMailMessage,
) {
    busyText.value = "Abrindo mensagem..."
    scope.launch {
        runCatching {
            val (account, password) = accountWithPassword(accounts, credentialStore, message.accountId)
            withContext(Dispatchers.IO) { openMessage(mailTransport, account, password, message) }
        }.onSuccess { detail ->
            selectedMessage.value = detail
            messages.value = messages.value.map { if (it.id == message.id) it.copy(unread = false) else it }
            screen.value = Screen.Reader
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao abrir a mensagem.") }
        busyText.value = ""
    }
}

/**
 * Deletes one message from the list view and drops it locally on success, without a resync.
 */
internal fun qualaliaEmailAppDeleteMessageFromList(
    scope: CoroutineScope,
    accounts: MutableState<List<MailAccountUi>>,
    messages: MutableState<List<RealMailMessage>>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    snackbar: SnackbarHostState,
    message: RealMailMessage,
) {
    scope.launch {
        runCatching {
            val (account, password) = accountWithPassword(accounts, credentialStore, message.accountId)
            // The part after the last '|' is the server uid. An id without '|' is used whole, and
            // a non-numeric part throws NumberFormatException, which is reported as a failure.
            // Example: an id ending in "|42" gives 42.
            val uid = message.id.substringAfterLast('|').toLong()
            withContext(Dispatchers.IO) { deleteMessageAction(mailTransport, account, password, message, uid) }
        }.onSuccess {
            // Removed only after the server call succeeds, so a failure leaves the row in place.
            messages.value = messages.value.filterNot { it.id == message.id }
            tell(scope, snackbar, "Mensagem excluida.")
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao excluir a mensagem.") }
    }
}

/**
 * Runs "seen", "unseen", "delete" or "move" on the open message, then syncs the list.
 */
internal fun messageAction(
    scope: CoroutineScope,
    selectedMessage: MutableState<RealMailDetail?>,
    accounts: MutableState<List<MailAccountUi>>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    screen: MutableState<Screen>,
    listFilter: MutableState<MessageListFilter>,
    selectedAccountId: MutableState<String?>,
    snackbar: SnackbarHostState,
    isRefreshing: MutableState<Boolean>,
    selectedFolder: MutableState<String>,
    query: MutableState<String>,
    messages: MutableState<List<RealMailMessage>>,
    selectedMessageIds: MutableState<Set<String>>,
    notificationStore: MailNotificationStore,
    context: Context,
    action: String,
    targetFolder: String = "",
) {
    // Returns at once when no message is open. The detail is captured, so later changes to
    // selectedMessage don't affect this run.
    val detail = selectedMessage.value ?: return
    scope.launch {
        runCatching {
            val (account, password) = accountWithPassword(accounts, credentialStore, detail.message.accountId)
            val uid = detail.message.id.substringAfterLast('|').toLong()
            withContext(Dispatchers.IO) { messageAction(action, mailTransport, account, password, detail, uid, targetFolder) }
        }.onSuccess {
            // Delete and move take the message out of its folder, so the reader closes. The other
            // actions keep it open with the new unread flag.
            if (action == "delete" || action == "move") {
                selectedMessage.value = null
                screen.value = Screen.List
            } else {
                selectedMessage.value = detail.copy(message = detail.message.copy(unread = action == "unseen"))
            }
            // Uses syncCurrent's defaults, so new messages aren't moved to the top and folders
            // aren't reloaded. syncCurrent launches its own coroutine, so the snackbar below
            // doesn't wait for it.
            syncCurrent(scope, listFilter, selectedAccountId, accounts, snackbar, isRefreshing, credentialStore, mailTransport, selectedFolder, query, messages, selectedMessageIds, notificationStore, context)
            tell(
                scope,
                snackbar,
                when (action) {
                    "delete" -> "Mensagem excluida."
                    "move" -> "Mensagem movida para $targetFolder."
                    "seen" -> "Mensagem marcada como lida."
                    else -> "Mensagem marcada como nao lida."
                }
            )
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha na acao da mensagem.") }
    }
}

/**
 * Deletes or moves the selected messages, clears the selection and syncs the list.
 */
internal fun runSelectedMessageAction(
    scope: CoroutineScope,
    messages: MutableState<List<RealMailMessage>>,
    selectedMessageIds: MutableState<Set<String>>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    accounts: MutableState<List<MailAccountUi>>,
    selectedAccountId: MutableState<String?>,
    selectedFolder: MutableState<String>,
    title: MutableState<String>,
    listFilter: MutableState<MessageListFilter>,
    snackbar: SnackbarHostState,
    isRefreshing: MutableState<Boolean>,
    query: MutableState<String>,
    notificationStore: MailNotificationStore,
    context: Context,
    action: String,
    targetFolder: String = "",
    permanentDelete: Boolean = false,
) {
    // Selected ids that are missing from the list are ignored, and nothing happens when no targets
    // remain.
    val targets = messages.value.filter { it.id in selectedMessageIds.value }
    if (targets.isEmpty()) return
    scope.launch {
        runCatching {
            // Kotlin resolves this call by argument types to the overload that takes the target
            // list, not to this function.
            withContext(Dispatchers.IO) { runSelectedMessageAction(targets, credentialStore, action, mailTransport, targetFolder, accounts) }
        }.onSuccess {
            selectedMessageIds.value = emptySet()
            syncCurrent(scope, listFilter, selectedAccountId, accounts, snackbar, isRefreshing, credentialStore, mailTransport, selectedFolder, query, messages, selectedMessageIds, notificationStore, context)
            // permanentDelete only picks the wording, and any action other than delete is reported
            // as a move. Example: three deleted messages give "3 mensagem(ns) excluida(s).".
            val done = when {
                permanentDelete -> "excluida(s) definitivamente"
                action == "delete" -> "excluida(s)"
                else -> "movida(s) para $targetFolder"
            }
            tell(scope, snackbar, "${targets.size} mensagem(ns) $done.")
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha na acao das mensagens.") }
    }
}

/**
 * ComposeScreenItemContent's onSend: sends from the selected account, or the first one.
 */
internal fun sendDraftAction(
    scope: CoroutineScope,
    accounts: MutableState<List<MailAccountUi>>,
    selectedAccountId: MutableState<String?>,
    snackbar: SnackbarHostState,
    busyText: MutableState<String>,
    credentialStore: SecureCredentialStore,
    mailTransport: MailTransport,
    composeDraft: MutableState<ComposeDraft?>,
    screen: MutableState<Screen>,
): (String, String, String, String, String, List<Uri>) -> Unit = { to, cc, bcc, subject, body, attachments ->
    val draft = composeDraft.value
    busyText.value = "Enviando..."
    scope.launch {
        runCatching {
            // Falls back to the first account when the selected id is null or matches none. With
            // no accounts at all it throws, and that is reported.
            val account = accounts.value.firstOrNull { it.id == selectedAccountId.value } ?: accounts.value.firstOrNull()
                ?: error("Nenhuma conta configurada.")
            val password = credentialStore.getPassword(account.id) ?: error("Senha da conta nao encontrada.")
            // Reply headers come from the draft read when sending began. With no draft they go as
            // empty strings.
            val payload = ComposePayload(
                account.toStoredAccount(), password, to, cc, bcc, subject, body, attachments,
                draft?.inReplyTo.orEmpty(), draft?.references.orEmpty()
            )
            withContext(Dispatchers.IO) { mailTransport.send(payload) }
        }.onSuccess {
            // Clearing the draft makes the compose form rebuild its fields the next time it is
            // shown.
            composeDraft.value = null
            screen.value = Screen.List
            tell(scope, snackbar, "Mensagem enviada.")
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao enviar a mensagem.") }
        busyText.value = ""
    }
}

/**
 * Opens a link of the message body outside the app.
 */
internal fun openLinkAction(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState): (String) -> Unit = { url ->
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity. When no app
        // handles the link, startActivity throws and the snackbar says so.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { tell(scope, snackbar, "Nenhum app abre este link.") }
}

internal fun qualaliaEmailAppRegisterAccount(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    accountValidationBusy: MutableState<Boolean>,
    context: Context,
    accounts: MutableState<List<MailAccountUi>>,
    accountStore: LocalAccountStore,
    selectedAccountId: MutableState<String?>,
    selectedFolder: MutableState<String>,
    expandedAccount: MutableState<String?>,
    title: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    screen: MutableState<Screen>,
    email: String,
    password: String,
    name: String,
) {
    // This trimmed, lower-cased address is sent for configuration and also becomes the account id.
    val cleanEmail = email.trim().lowercase()
    accountValidationBusy.value = true
    scope.launch {
        runCatching {
            val deviceId = deviceId(context)
            val config = withContext(Dispatchers.IO) { registerAccountConfig(cleanEmail, password, deviceId) }
            // A refusal stops registration before anything is saved. The snackbar shows the
            // service's message, or else its reason.
            if (!config.authorized) error(config.message ?: config.reason ?: "Conta nao autorizada.")
            // Missing ports become 0 and missing security modes become ssl_tls. A blank name falls
            // back to the email.
            val account = MailAccountUi(
                id = cleanEmail,
                displayName = name.trim().ifBlank { cleanEmail },
                email = cleanEmail,
                imapHost = config.imapHost.orEmpty(),
                imapPort = config.imapPort ?: 0,
                imapSecurity = config.imapSecurity ?: "ssl_tls",
                smtpHost = config.smtpHost.orEmpty(),
                smtpPort = config.smtpPort ?: 0,
                smtpSecurity = config.smtpSecurity ?: "ssl_tls",
                serviceId = config.serviceId ?: cleanEmail,
                revalidateAfterSeconds = config.revalidateAfterSeconds,
            )
            // Any account with the same id is dropped and the new one is appended, so registering
            // an address again replaces it at the end.
            val newAccounts = accounts.value.filterNot { it.id == account.id } + account
            // A device registration failure is only reported. The account is still added, selected
            // and shown.
            val registration = withContext(Dispatchers.IO) {
                registerAccount(context, account.id, password, accountStore, newAccounts, account, deviceId)
            }
            accounts.value = newAccounts
            registration.onFailure { tell(scope, snackbar, it.message ?: "Falha ao registrar o dispositivo.") }
            selectedAccountId.value = account.id
            selectedFolder.value = "INBOX"
            expandedAccount.value = account.id
            title.value = "Caixa de entrada"
            searchOpen.value = false
            screen.value = Screen.List
            EmailNotificationMonitorService.start(context)
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao validar a conta.") }
        accountValidationBusy.value = false
    }
}

/**
 * Removal happens locally first: the password, saved list, messages and selection are updated
 * synchronously, and only device deregistration runs in the background.
 */
internal fun qualaliaEmailAppRemoveAccount(
    credentialStore: SecureCredentialStore,
    accountStore: LocalAccountStore,
    context: Context,
    accounts: MutableState<List<MailAccountUi>>,
    scope: CoroutineScope,
    messages: MutableState<List<RealMailMessage>>,
    selectedMessage: MutableState<RealMailDetail?>,
    selectedAccountId: MutableState<String?>,
    selectedFolder: MutableState<String>,
    title: MutableState<String>,
    screen: MutableState<Screen>,
    snackbar: SnackbarHostState,
    accountId: String,
) {
    val account = accounts.value.firstOrNull { it.id == accountId } ?: return
    credentialStore.remove(accountId)
    accounts.value = accounts.value.filterNot { it.id == accountId }
    // Saves the whole remaining list, so the store no longer holds the removed account.
    accountStore.save(accounts.value.map(MailAccountUi::toStoredAccount))
    messages.value = messages.value.filterNot { it.accountId == accountId }
    if (selectedMessage.value?.message?.accountId == accountId) selectedMessage.value = null
    // Removing the selected account falls back to the all-accounts view on INBOX.
    if (selectedAccountId.value == accountId) {
        selectedAccountId.value = null
        selectedFolder.value = "INBOX"
        title.value = "Todas as caixas"
    }
    screen.value = Screen.List
    if (accounts.value.isEmpty()) EmailNotificationMonitorService.stop(context)
    scope.launch {
        // account was captured before removal, so deregistration still has its settings. A failure
        // is only reported and the local removal stays.
        runCatching { withContext(Dispatchers.IO) { removeAccountDevice(account, deviceId(context)) } }
            .onFailure { tell(scope, snackbar, it.message ?: "Falha ao remover o dispositivo.") }
    }
}
