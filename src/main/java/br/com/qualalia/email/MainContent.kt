/*
 * Root composable of the app. While showSplash is true it draws only the splash. After that it
 * creates the stores, the transport and every piece of UI state once, then hands the same
 * MutableState objects to the drawer, the top bar and the screen content, so any of them can
 * change what the others show. All fetching goes through the sync lambda, which forwards that
 * shared state to syncCurrent. Three effects run beside the UI: a first sync plus the monitor
 * service start when the account ids change, a revalidation loop, and opening the message named by
 * the launching or a new intent.
 */
package br.com.qualalia.email

import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Light or dark icons on the system bars, following the theme.
 */
internal fun applyDarkTheme(activity: ComponentActivity, darkTheme: MutableState<Boolean>) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        // isAppearanceLightStatusBars set to true asks for dark icons on a light bar, so both
        // flags are the inverse of darkTheme.
        isAppearanceLightStatusBars = !darkTheme.value
        isAppearanceLightNavigationBars = !darkTheme.value
    }
}

internal suspend fun hideSplash(showSplash: MutableState<Boolean>) {
    // The splash stays for one second of the coroutine clock before the flag drops and MainContent
    // recomposes into the real UI.
    delay(1_000L)
    showSplash.value = false
}

/**
 * The app: every state handle the content and the top bar share, the stores, the drawer and the
 * scaffold.
 */
@Composable
internal fun MainContent(prefs: SharedPreferences, showSplash: MutableState<Boolean>, darkTheme: MutableState<Boolean>) {
    val colors = AppChromeColors(darkTheme.value)
    // The early return happens before any remember call, so the stores and every state below are
    // first created on the composition after the splash ends.
    if (showSplash.value) {
        Box(Modifier.fillMaxSize().background(colors.topBar), contentAlignment = Alignment.Center) {
            Text("Qualalia E-mail", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accountStore = remember { LocalAccountStore(context) }
    val credentialStore = remember { SecureCredentialStore(context.applicationContext) }
    val mailTransport = remember { MailTransport(context.applicationContext) }
    val notificationStore = remember { MailNotificationStore(context.applicationContext) }
    val snackbar = remember { SnackbarHostState() }
    val screen = remember { mutableStateOf(Screen.List) }
    val messages = remember { mutableStateOf(emptyList<RealMailMessage>()) }
    // The account list is read from LocalAccountStore only on first composition. From then on
    // accounts.value is the working copy, and revalidateAccounts writes it back to the store.
    val accounts = remember { mutableStateOf(accountStore.load().map { it.toUi() }) }
    val isRefreshing = remember { mutableStateOf(false) }
    val sortNewestFirst = remember { mutableStateOf(true) }
    val listFilter = remember { mutableStateOf(MessageListFilter.All) }
    val selectedMessageIds = remember { mutableStateOf(emptySet<String>()) }
    val selectedFolder = remember { mutableStateOf("INBOX") }
    val selectedAccountId = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("Todas as caixas") }
    val query = remember { mutableStateOf("") }
    val busyText = remember { mutableStateOf("") }
    val selectedMessage = remember { mutableStateOf<RealMailDetail?>(null) }
    val composeDraft = remember { mutableStateOf<ComposeDraft?>(null) }
    val accountValidationBusy = remember { mutableStateOf(false) }
    val expandedAccount = remember { mutableStateOf<String?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The two flags are showNewMessagesOnTop and allFolders. The drawer calls sync(false, false),
    // the start-up effect calls sync(true, true), and the top bar gets both this lambda and one
    // that fixes the first flag to false.
    val sync: (Boolean, Boolean) -> Unit = { showNewMessagesOnTop, allFolders ->
        syncCurrent(scope, listFilter, selectedAccountId, accounts, snackbar, isRefreshing, credentialStore, mailTransport, selectedFolder, query, messages, selectedMessageIds, notificationStore, context, showNewMessagesOnTop, allFolders)
    }
    // The effects below are keyed on ids only. Revalidation replaces accounts.value with copies
    // that keep their ids, so it restarts neither effect; adding or removing an account does.
    val accountIds = accounts.value.map { it.id }

    // With no accounts nothing happens here, so the monitor service is started only once at least
    // one account exists.
    LaunchedEffect(accountIds) {
        if (accountIds.isNotEmpty()) {
            sync(true, true)
            EmailNotificationMonitorService.start(context)
        }
    }
    // The loop ends when accounts empties between rounds, or at once if the store has no accounts.
    LaunchedEffect(accountIds) {
        while (accounts.value.isNotEmpty()) {
            revalidateAccounts(context, accounts, accountStore, scope, snackbar)
            // The wait is the smallest revalidateAfterSeconds in the store, which
            // revalidateAccounts has just saved. For example, accounts with 21600 and 3600 seconds
            // give 3600 × 1,000 = 3,600,000 ms.
            delay((accountStore.load().minOfOrNull { it.revalidateAfterSeconds } ?: return@LaunchedEffect) * 1_000L)
        }
    }
    // If the context is not a ComponentActivity, openIntent stays null and no new-intent listener
    // is added.
    val activity = context as? ComponentActivity
    // Starts with the launching intent. The listener below replaces it with each new intent, which
    // reruns the effect keyed on openIntent.value.
    val openIntent = remember { mutableStateOf(activity?.intent) }
    DisposableEffect(activity) {
        val listener = Consumer<Intent> { openIntent.value = it }
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
    LaunchedEffect(openIntent.value) {
        val intent = openIntent.value ?: return@LaunchedEffect
        // All three extras must be present and message_uid must parse as a Long. For example, "42"
        // becomes 42L, while "abc" or a missing extra ends the effect silently.
        val accountId = intent.getStringExtra("account_id") ?: return@LaunchedEffect
        val folder = intent.getStringExtra("folder") ?: return@LaunchedEffect
        val uid = intent.getStringExtra("message_uid")?.toLongOrNull() ?: return@LaunchedEffect
        // A missing account, a missing password and any exception from openMessageTarget all end
        // up in the snackbar. Only a result switches the screen to the reader.
        runCatching {
            val account = accounts.value.firstOrNull { it.id == accountId } ?: error("Conta nao encontrada.")
            val password = credentialStore.getPassword(accountId) ?: error("Senha da conta nao encontrada.")
            withContext(Dispatchers.IO) { openMessageTarget(mailTransport, account, password, folder, uid) }
        }.onSuccess {
            selectedMessage.value = it
            screen.value = Screen.Reader
        }.onFailure { tell(scope, snackbar, it.message ?: "Falha ao abrir a mensagem.") }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
                    // The action runs first, so its state changes are in place before the drawer
                    // closes in a coroutine on the composition scope.
                    val choose: (() -> Unit) -> Unit = { action ->
                        action()
                        scope.launch { closeDrawer(drawerState) }
                    }
                    // Choosing all inboxes clears the account, resets the folder to INBOX and the
                    // title, and returns to the list before syncing.
                    NavigationDrawerItem(label = { Text("Todas as caixas") }, selected = selectedAccountId.value == null, onClick = {
                        choose {
                            selectedAccountId.value = null
                            selectedFolder.value = "INBOX"
                            title.value = "Todas as caixas"
                            screen.value = Screen.List
                            sync(false, false)
                        }
                    })
                    // An account row only toggles which account shows its folders. expandedAccount
                    // holds one id, so opening one account collapses the previous one.
                    accounts.value.forEach { account ->
                        NavigationDrawerItem(label = { Text(account.displayName.ifBlank { account.email }) }, selected = false, onClick = {
                            expandedAccount.value = if (expandedAccount.value == account.id) null else account.id
                        })
                        // A folder row counts as selected only when both its account and its
                        // folder id match the current selection.
                        if (expandedAccount.value == account.id) account.folders.forEach { folder ->
                            NavigationDrawerItem(
                                label = { Text(folder.label) },
                                selected = selectedAccountId.value == account.id && selectedFolder.value == folder.id,
                                modifier = Modifier.padding(start = 16.dp),
                                onClick = {
                                    choose {
                                        selectedAccountId.value = account.id
                                        selectedFolder.value = folder.id
                                        title.value = folder.label
                                        screen.value = Screen.List
                                        sync(false, false)
                                    }
                                }
                            )
                        }
                    }
                    NavigationDrawerItem(label = { Text("Contas") }, selected = false, onClick = { choose { screen.value = Screen.Accounts } })
                    NavigationDrawerItem(label = { Text("Adicionar conta") }, selected = false, onClick = { choose { screen.value = Screen.AddAccount } })
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopChrome(colors, searchOpen, query, screen, title, scope, drawerState, accounts, selectedAccountId, sync) { allFolders -> sync(false, allFolders) }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            floatingActionButton = {
                if (screen.value == Screen.List && accounts.value.isNotEmpty()) {
                    ExtendedFloatingActionButton(onClick = {
                        composeDraft.value = ComposeDraft()
                        screen.value = Screen.Compose
                    }) { Text("Escrever") }
                }
            },
            containerColor = colors.listBackground,
        ) { padding ->
            QualaliaEmailAppContent(
                colors, scope, credentialStore, mailTransport, notificationStore, context, darkTheme.value,
                onDarkThemeChange = {
                    darkTheme.value = it
                    prefs.edit().putBoolean("dark_theme", it).apply()
                },
                notificationPermission, accountStore, screen, messages, accounts, isRefreshing, sortNewestFirst, listFilter,
                selectedMessageIds, selectedFolder, selectedAccountId, title, snackbar, query, busyText, selectedMessage,
                composeDraft, accountValidationBusy, expandedAccount, searchOpen
            ).invoke(padding)
        }
    }
}

/**
 * Revalidates every account with the account server, keeping the stored server settings and
 * taking the new service id and interval. A refusal is shown.
 */
private suspend fun revalidateAccounts(
    context: android.content.Context,
    accounts: MutableState<List<MailAccountUi>>,
    accountStore: LocalAccountStore,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The device id is read once and sent for every account in this round.
    val deviceId = deviceId(context)
    // The loop walks the list as it was when the round began. Each success reassigns
    // accounts.value, which holds only ids from that same list, so later iterations still find
    // their entry.
    accounts.value.forEach { account ->
        runCatching { withContext(Dispatchers.IO) { revalidateAccountConfig(account, deviceId) } }
            .onSuccess { config ->
                accounts.value = accounts.value.map {
                    // Only the matching account changes. A null serviceId from the server keeps
                    // the old one, while revalidateAfterSeconds is always taken from the reply.
                    if (it.id == account.id) it.copy(serviceId = config.serviceId ?: it.serviceId, revalidateAfterSeconds = config.revalidateAfterSeconds) else it
                }
                // The whole list is saved after each account, so the store matches the state even
                // if a later account fails.
                accountStore.save(accounts.value.map(MailAccountUi::toStoredAccount))
                // A refusal still keeps the new values saved above. The text shown is the server
                // message, else its reason, else a default naming the account.
                if (!config.authorized) tell(scope, snackbar, config.message ?: config.reason ?: "Conta ${account.email} nao autorizada.")
            }
            .onFailure { tell(scope, snackbar, it.message ?: "Falha ao revalidar ${account.email}.") }
    }
}
