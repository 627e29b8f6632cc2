/*
 * Routes a mail app's UI to one screen chosen by a shared screen state and wires each screen's
 * callbacks to handlers and action helpers. Every piece of UI state arrives as a MutableState
 * holder owned by the caller, so a write from any callback is read back on the next recomposition,
 * which is how navigation works. Reading screen.value picks the screen, and callbacks move between
 * screens by assigning it. Sync, delete, move, send and account handlers get the same holders, so
 * they read and update the values this class shows.
 */
package br.com.qualalia.email

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own. Each field is either a service or a state holder shared with the
 * caller, so assigning .value here changes what the caller and every other holder user sees.
 */
internal class QualaliaEmailAppContent(
    private val colors: AppChromeColors,
    private val scope: CoroutineScope,
    private val credentialStore: SecureCredentialStore,
    private val mailTransport: MailTransport,
    private val notificationStore: MailNotificationStore,
    private val context: Context,
    private val darkTheme: Boolean,
    private val onDarkThemeChange: (Boolean) -> Unit,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val accountStore: LocalAccountStore,
    private val screen: MutableState<Screen>,
    private val messages: MutableState<List<RealMailMessage>>,
    private val accounts: MutableState<List<MailAccountUi>>,
    private val isRefreshing: MutableState<Boolean>,
    private val sortNewestFirst: MutableState<Boolean>,
    private val listFilter: MutableState<MessageListFilter>,
    private val selectedMessageIds: MutableState<Set<String>>,
    private val selectedFolder: MutableState<String>,
    private val selectedAccountId: MutableState<String?>,
    private val title: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val query: MutableState<String>,
    private val busyText: MutableState<String>,
    private val selectedMessage: MutableState<RealMailDetail?>,
    private val composeDraft: MutableState<ComposeDraft?>,
    private val accountValidationBusy: MutableState<Boolean>,
    private val expandedAccount: MutableState<String?>,
    private val searchOpen: MutableState<Boolean>
) {
    // Applies the given padding to whichever screen is shown. Because it reads several holders'
    // values during composition, any later write to those holders recomposes it and can swap the
    // screen.
    @Composable
    fun invoke(padding: PaddingValues) {
        // Only the branch matching the current screen is composed, so the callbacks of the other
        // screens do not exist until navigation reaches them.
        when (screen.value) {
            // The folder list comes from the selected account. It is empty when selectedAccountId
            // is null or matches no account, which is the case in the cross-account Unread view
            // set up below.
            Screen.List -> MessageListScreen(
                Modifier.padding(padding),
                messages.value,
                hasAccounts = accounts.value.isNotEmpty(),
                refreshing = isRefreshing.value,
                sortNewestFirst = sortNewestFirst.value,
                selectedFilter = listFilter.value,
                colors = colors,
                selectedMessageIds = selectedMessageIds.value,
                isTrashFolder = isTrashFolderName(selectedFolder.value),
                currentFolder = selectedFolder.value,
                folders = accounts.value.firstOrNull { it.id == selectedAccountId.value }?.folders.orEmpty(),
                onToggleSort = { sortNewestFirst.value = !sortNewestFirst.value },
                onFilterChange = { filter ->
                    listFilter.value = filter
                    selectedMessageIds.value = emptySet()
                    when (filter) {
                        // All only retitles when no single account is selected. With an account
                        // selected, the title and messages stay as they are and nothing is
                        // resynced.
                        MessageListFilter.All -> if (selectedAccountId.value == null) {
                            title.value = "Todas as caixas"
                        }
                        // Unread turns the list into a cross-account inbox view before syncing.
                        // The selection is already cleared above, so ids from the previous view do
                        // not carry over.
                        MessageListFilter.Unread -> {
                            // Clearing the account is what makes the folder list above empty and
                            // the title generic for this view.
                            selectedAccountId.value = null
                            // The folder is forced to INBOX before syncCurrent runs because the
                            // sync gets the holder, not a copy of the value.
                            selectedFolder.value = "INBOX"
                            // Set before the sync so the header updates at once, even while the
                            // refresh is still running.
                            title.value = "Nao lidas"
                            // The sync call gets the same holders this lambda just wrote, so it
                            // starts from the Unread filter, no account and INBOX.
                            syncCurrent(
                                scope = scope,
                                filter = listFilter,
                                selectedAccountId = selectedAccountId,
                                accounts = accounts,
                                snackbar = snackbar,
                                isRefreshing = isRefreshing,
                                credentialStore = credentialStore,
                                mailTransport = mailTransport,
                                folderName = selectedFolder,
                                queryText = query,
                                messages = messages,
                                selectedMessageIds = selectedMessageIds,
                                notificationStore = notificationStore,
                                context = context,
                                showNewMessagesOnTop = true
                            )
                        }
                        // Attachments only narrows the list shown; nothing is resynced.
                        MessageListFilter.Attachments -> Unit
                    }
                },
                onOpenMessage = OpenMessageHandler(scope, accounts, busyText, credentialStore, mailTransport, selectedMessage, messages, screen, snackbar),
                onToggleSelectedMessage = { message ->
                    selectedMessageIds.value = if (message.id in selectedMessageIds.value) {
                        // Sets here are read-only, so the toggle builds a new set, and assigning
                        // it is what triggers recomposition. For example, {a, b} with b tapped
                        // becomes {a}.
                        selectedMessageIds.value - message.id
                    } else {
                        // Adding gives a new set as well. For example, {a} with c tapped becomes
                        // {a, c}, and tapping the same id twice returns to the original set.
                        selectedMessageIds.value + message.id
                    }
                },
                onClearSelectedMessages = { selectedMessageIds.value = emptySet() },
                onDeleteMessage = DeleteMessageHandler(scope, accounts, messages, credentialStore, mailTransport, snackbar),
                onDeleteSelectedMessage = { runSelectedMessageAction(scope, messages, selectedMessageIds, credentialStore, mailTransport, accounts, selectedAccountId, selectedFolder, title, listFilter, snackbar, isRefreshing, query, notificationStore, context, "delete") },
                onMoveSelectedToInbox = { runSelectedMessageAction(scope, messages, selectedMessageIds, credentialStore, mailTransport, accounts, selectedAccountId, selectedFolder, title, listFilter, snackbar, isRefreshing, query, notificationStore, context, "move", "INBOX") },
                onMoveSelectedToFolder = { folderName -> runSelectedMessageAction(scope, messages, selectedMessageIds, credentialStore, mailTransport, accounts, selectedAccountId, selectedFolder, title, listFilter, snackbar, isRefreshing, query, notificationStore, context, "move", folderName) },
                onDeleteSelectedMessagePermanently = { runSelectedMessageAction(scope, messages, selectedMessageIds, credentialStore, mailTransport, accounts, selectedAccountId, selectedFolder, title, listFilter, snackbar, isRefreshing, query, notificationStore, context, "delete", permanentDelete = true) },
                onAddAccount = { screen.value = Screen.AddAccount },
                onSyncNow = { syncCurrent(scope, listFilter, selectedAccountId, accounts, snackbar, isRefreshing, credentialStore, mailTransport, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, true, true) }
            )

            // Folders for moving come from the account that owns the open message, not from
            // selectedAccountId. Each reply or forward first points selectedAccountId at that
            // owner so Compose preselects it. Reply-all joins the sender and the original To and
            // drops blank parts, so sender "a@x" with an empty To gives just "a@x". Forward leaves
            // the recipients empty and quotes only the plain-text body.
            Screen.Reader -> ReaderScreen(
                Modifier.padding(padding),
                selectedMessage.value,
                accounts.value.firstOrNull { it.id == selectedMessage.value?.message?.accountId }?.folders.orEmpty(),
                colors,
                onReply = {
                    selectedAccountId.value = selectedMessage.value?.message?.accountId
                    composeDraft.value = ComposeDraft(
                        to = selectedMessage.value?.message?.from.orEmpty(),
                        subject = "Re: ${selectedMessage.value?.message?.subject.orEmpty()}",
                        inReplyTo = selectedMessage.value?.messageId.orEmpty(),
                        references = selectedMessage.value?.references.orEmpty()
                    )
                    screen.value = Screen.Compose
                },
                onReplyAll = {
                    selectedAccountId.value = selectedMessage.value?.message?.accountId
                    composeDraft.value = ComposeDraft(
                        to = listOf(selectedMessage.value?.message?.from.orEmpty(), selectedMessage.value?.to.orEmpty()).filter { it.isNotBlank() }.joinToString(", "),
                        cc = selectedMessage.value?.cc.orEmpty(),
                        subject = "Re: ${selectedMessage.value?.message?.subject.orEmpty()}",
                        inReplyTo = selectedMessage.value?.messageId.orEmpty(),
                        references = selectedMessage.value?.references.orEmpty()
                    )
                    screen.value = Screen.Compose
                },
                onForward = {
                    selectedAccountId.value = selectedMessage.value?.message?.accountId
                    composeDraft.value = ComposeDraft(
                        subject = "Enc: ${selectedMessage.value?.message?.subject.orEmpty()}",
                        body = "\n\n---- Mensagem original ----\n${selectedMessage.value?.plain.orEmpty()}"
                    )
                    screen.value = Screen.Compose
                },
                onMarkSeen = { messageAction(scope, selectedMessage, accounts, credentialStore, mailTransport, screen, listFilter, selectedAccountId, snackbar, isRefreshing, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, "seen") },
                onMarkUnseen = { messageAction(scope, selectedMessage, accounts, credentialStore, mailTransport, screen, listFilter, selectedAccountId, snackbar, isRefreshing, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, "unseen") },
                onDelete = { messageAction(scope, selectedMessage, accounts, credentialStore, mailTransport, screen, listFilter, selectedAccountId, snackbar, isRefreshing, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, "delete") },
                onMove = { folderName -> messageAction(scope, selectedMessage, accounts, credentialStore, mailTransport, screen, listFilter, selectedAccountId, snackbar, isRefreshing, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, "move", folderName) },
                onOpenLink = openLinkAction(context, scope, snackbar)
            )

            // The screen counts as busy whenever busyText is not blank. sendDraftAction gets that
            // holder along with the draft, account and screen holders to build the send callback.
            Screen.Compose -> ComposeScreen(
                Modifier.padding(padding),
                accounts.value,
                selectedAccountId.value,
                composeDraft.value,
                isBusy = busyText.value.isNotBlank(),
                colors = colors,
                onAccountSelected = { selectedAccountId.value = it },
                onSend = sendDraftAction(scope, accounts, selectedAccountId, snackbar, busyText, credentialStore, mailTransport, composeDraft, screen)
            )

            // The settings target falls back to the first account when selectedAccountId is null
            // or stale. It is null only when no accounts exist.
            Screen.Settings -> SettingsScreen(
                Modifier.padding(padding),
                selectedAccount = accounts.value.firstOrNull { it.id == selectedAccountId.value } ?: accounts.value.firstOrNull(),
                darkTheme = darkTheme,
                colors = colors,
                onDarkThemeChange = onDarkThemeChange,
                onTestNotification = {
                    val notificationContext = context.applicationContext
                    if (MailNotificationHelper.canNotify(notificationContext)) {
                        // The test id includes the current time in milliseconds, so each test
                        // notification gets a distinct id. With no account selected, the account
                        // id falls back to "teste" and the address is empty.
                        MailNotificationHelper.notifyNewMessage(
                            context = notificationContext,
                            message = RealMailMessage(
                                "teste|notificacao|${System.currentTimeMillis()}",
                                selectedAccountId.value ?: "teste",
                                "INBOX",
                                "Qualalia E-mail",
                                "Notificacoes ativadas",
                                "Teste de notificacao do Qualalia E-mail",
                                "",
                                true,
                                false,
                                accounts.value.firstOrNull { it.id == selectedAccountId.value }?.email.orEmpty()
                            )
                        )
                    } else {
                        // The POST_NOTIFICATIONS runtime permission exists only from API 33. On
                        // older versions no request is launched, and only the message below is
                        // shown.
                        if (Build.VERSION.SDK_INT >= 33) {
                            // The result arrives through the launcher the caller registered. This
                            // lambda does not wait for it.
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // Shown on every version, even while the permission dialog may be open,
                        // because nothing here waits on the grant.
                        tell(scope, snackbar, "Permita notificacoes para o Qualalia E-mail no Android.")
                    }
                },
                onRemoveAccount = RemoveAccountHandler(credentialStore, accountStore, context, accounts, scope, messages, selectedMessage, selectedAccountId, selectedFolder, title, screen, snackbar)
            )

            // Tapping an account sets the account, INBOX and the title, then switches to the list
            // before syncing. The list is therefore visible while isRefreshing is driven by the
            // sync.
            Screen.Accounts -> AccountsScreen(
                Modifier.padding(padding),
                accounts.value,
                selectedAccountId.value,
                onAccountClick = { account ->
                    selectedAccountId.value = account.id
                    selectedFolder.value = "INBOX"
                    title.value = "Caixa de entrada"
                    screen.value = Screen.List
                    syncCurrent(
                        scope = scope,
                        filter = listFilter,
                        selectedAccountId = selectedAccountId,
                        accounts = accounts,
                        snackbar = snackbar,
                        isRefreshing = isRefreshing,
                        credentialStore = credentialStore,
                        mailTransport = mailTransport,
                        folderName = selectedFolder,
                        queryText = query,
                        messages = messages,
                        selectedMessageIds = selectedMessageIds,
                        notificationStore = notificationStore,
                        context = context,
                        showNewMessagesOnTop = true
                    )
                },
                onAddAccount = { screen.value = Screen.AddAccount },
                onSettingsFor = { account ->
                    selectedAccountId.value = account.id
                    screen.value = Screen.Settings
                },
                onRemoveAccount = AccountsRemoveAccountHandler(credentialStore, accountStore, context, accounts, scope, messages, selectedMessage, selectedAccountId, selectedFolder, title, screen, snackbar)
            )

            // The validation flag comes from accountValidationBusy, which RegisterAccountHandler
            // also receives. That lets the handler toggle the spinner and, through the screen
            // holder, leave this screen.
            Screen.AddAccount -> AddAccountScreen(
                Modifier.padding(padding),
                isValidating = accountValidationBusy.value,
                onQuickSetup = RegisterAccountHandler(scope, snackbar, accountValidationBusy, context, accounts, accountStore, selectedAccountId, selectedFolder, expandedAccount, title, searchOpen, screen)
            )
        }
    }
}
