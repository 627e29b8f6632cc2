/*
 * Robolectric end-to-end tests that launch MainActivity and drive its Compose UI by visible text.
 * Results are checked on the StandIns servers: GreenMail mailboxes plus stand.server's service ids
 * and device registrations. Each test seeds accounts directly into LocalAccountStore and
 * SecureCredentialStore and delivers mail. It then alternates UI actions with settle or until,
 * which step the compose clock and the main looper until a text appears or a condition holds.
 * Notifications, started services, started activities and permission requests are read back
 * through Robolectric shadows.
 */
package br.com.qualalia.email

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.SecureCredentialStore
import br.com.qualalia.email.stubs.StandIns
import jakarta.mail.Flags
import jakarta.mail.Multipart
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** Each job of the app, run from MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    // Runs, once the compose rule has ended, what the app left on the main looper (compose's snapshot notifications
    // among it): Robolectric drops it before the next test, whose compose rule then never gets idle.
    @get:Rule(order = 0)
    val drainMainLooper = object : ExternalResource() {
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    // A standard dispatcher queues the app's coroutines that come back from Dispatchers.IO for the main thread, as a
    // device does; the default unconfined one resumed them, and drew frames, on the IO worker.
    @get:Rule(order = 1)
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stand = StandIns.start()
    /**
     * A getter, so the manager is read again on every use.
     */
    private val hosts get() = stand.greenMail.managers.imapHostManager

    @Before
    fun users() {
        // Every test begins with ANA as a mail user with PASSWORD. BIA exists only in tests that
        // seed or create it.
        StandIns.reset()
        StandIns.createUser(ANA, PASSWORD)
    }

    /**
     * One round advances the compose clock 100 ms, runs queued main-looper work, sleeps 20 ms of
     * real time for IO threads and waits for compose to go idle. launch's settle(12) therefore
     * advances 1,200 ms, past the 1,000 ms splash delay.
     */
    private fun settle(rounds: Int = 1) = repeat(rounds) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        compose.waitForIdle()
    }

    private fun until(what: String, condition: () -> Boolean) {
        // Polls for up to 20 seconds of wall-clock time, one settle per check, then fails with
        // "never: " and the description.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "never: $what" }
            settle()
        }
    }

    /**
     * Substring matching on the unmerged tree also finds text inside cards and buttons whose
     * semantics are merged.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)

    /**
     * When the text appears several times, the first match is returned.
     */
    private fun waitFor(text: String): SemanticsNodeInteraction {
        until("'$text' shown") { nodes(text).fetchSemanticsNodes().isNotEmpty() }
        return nodes(text)[0]
    }

    private fun gone(text: String) = until("'$text' gone") { nodes(text).fetchSemanticsNodes().isEmpty() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { settle(12) }

    private fun seed(vararg emails: String) {
        LocalAccountStore(app).save(emails.map { email ->
            val name = email.substringBefore('@').replaceFirstChar { it.uppercase() }
            StandIns.createUser(email, PASSWORD)
            stand.server.serviceIds[email] = "svc-$name"
            SecureCredentialStore(app).putPassword(email, PASSWORD)
            LocalAccountStore.StoredAccount(email, name, email, StandIns.HOST, stand.greenMail.imap.port, "none", StandIns.HOST, stand.greenMail.smtp.port, "none", "svc-$name", 21600)
        })
    }

    /**
     * Returns null when the user has no folder of that name.
     */
    private fun folder(email: String, name: String = "INBOX") = hosts.getFolder(stand.greenMail.userManager.getUserByEmail(email), name)

    private fun subjects(email: String, name: String = "INBOX") = folder(email, name)?.messages.orEmpty().map { it.mimeMessage.subject }

    private fun mkdir(email: String, name: String) = hosts.createMailbox(stand.greenMail.userManager.getUserByEmail(email), name)

    /**
     * Builds a plain message unless html is given, addressed to ANA. saveChanges brings the
     * headers up to date before delivery.
     */
    private fun mail(subject: String, from: String = "bia@example.com", html: String? = null) = MimeMessage(Session.getInstance(Properties())).apply {
        setFrom(InternetAddress(from))
        setRecipients(jakarta.mail.Message.RecipientType.TO, ANA)
        this.subject = subject
        if (html == null) setText("Texto de $subject") else setContent(html, "text/html; charset=UTF-8")
        saveChanges()
    }

    /**
     * The last node with the label is clicked because the same text can also be on screen outside
     * the drawer, such as the initial title "Todas as caixas". Labels are clicked in order, so an
     * account name expands it before its folder is chosen.
     */
    private fun openFromDrawer(vararg labels: String) {
        compose.onNodeWithText("☰").performClick()
        labels.forEach { label ->
            waitFor(label)
            compose.onAllNodes(hasText(label), useUnmergedTree = true).run { get(fetchSemanticsNodes().size - 1) }.performClick()
            settle(5)
        }
    }

    private fun longPress(text: String) = waitFor(text).performTouchInput { longClick() }

    /**
     * Only notifications on the new-mail channel count, which keeps other notifications out of the
     * checks.
     */
    private fun newMailNotifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "qualalia_email_new_messages_sound_v3" }

    @Test
    fun startsToTheListOfferingToAddAnAccount() {
        launch()
        waitFor("Todas as caixas")
        waitFor("Adicionar conta").performClick()
        waitFor("Senha")
    }

    @Test
    fun addsAnAccountAndShowsItsInbox() {
        StandIns.deliver(ANA, "bia@example.com", "Primeira", "Ola")
        launch()
        waitFor("Adicionar conta").performClick()
        // The address is typed with spaces and capitals, yet the store must hold ANA, so the add
        // flow trims and lowercases it.
        compose.onNodeWithText("E-mail").performTextInput(" Ana@Example.com ")
        compose.onNodeWithText("Senha").performTextInput(PASSWORD)
        compose.onNodeWithText("Nome").performTextInput("Ana")
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Primeira")
        waitFor("Caixa de entrada")
        assertEquals(listOf(ANA), LocalAccountStore(app).load().map { it.email })
        assertEquals(PASSWORD, SecureCredentialStore(app).getPassword(ANA))
        // Adding the account registers this device with the account server for ANA only.
        assertEquals(setOf(ANA), stand.server.devices.keys)
        // Once an account exists, the app starts the monitor service.
        assertEquals(EmailNotificationMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        launch()
        waitFor("Adicionar conta").performClick()
        compose.onNodeWithText("E-mail").performTextInput(ANA)
        compose.onNodeWithText("Senha").performTextInput("errada")
        compose.onNodeWithText("Entrar").performClick()
        waitFor("E-mail ou senha incorretos.")
        assertTrue(LocalAccountStore(app).load().isEmpty())
    }

    @Test
    fun browsesAllInboxesAFolderUnreadMailAndASearch() {
        seed(ANA, BIA)
        StandIns.deliver(ANA, "caio@example.com", "Para Ana", "1")
        StandIns.deliver(BIA, "caio@example.com", "Para Bia", "2")
        val read = StandIns.deliver(ANA, "dora@example.com", "Ja lida", "3")
        // Flagging one message SEEN lets the unread filter be checked by its absence.
        folder(ANA)!!.setFlags(Flags(Flags.Flag.SEEN), true, read.uid, null, false)
        mkdir(ANA, "Projetos").appendMessage(mail("No projeto"), Flags(), java.util.Date())
        launch()
        waitFor("Para Ana"); waitFor("Para Bia"); waitFor("Ja lida")
        compose.onNodeWithText("Nao lidas").performClick()
        waitFor("Nao lidas"); gone("Ja lida"); waitFor("Para Bia")
        // Waits until no indeterminate progress indicator is left, that is, until the refresh
        // spinner is gone.
        until("unread synced") { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Todas").performClick()
        waitFor("Ja lida")
        // Opening ANA's "Projetos" folder must drop BIA's mail from the list.
        openFromDrawer("Ana", "Projetos")
        waitFor("No projeto"); gone("Para Bia")
        openFromDrawer("Todas as caixas")
        waitFor("Para Bia")
        compose.onNodeWithText("⌕").performClick()
        compose.onNodeWithText("Buscar e-mails").performTextInput("dora@example.com")
        // The search runs on the sync triggered by ↻, so only dora's message should remain.
        compose.onNodeWithText("↻").performClick()
        gone("Para Bia"); gone("Para Ana"); waitFor("Ja lida")
    }

    private fun webView(scenario: ActivityScenario<MainActivity>): WebView {
        var found: WebView? = null
        // Walks the view tree depth-first and keeps the last WebView it meets.
        fun walk(view: View) { if (view is WebView) found = view else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) } }
        scenario.onActivity { walk(it.window.decorView) }
        return found!!
    }

    @Test
    fun opensAMessageMarksItReadAndHandsALinkOutside() {
        seed(ANA)
        stand.greenMail.userManager.getUserByEmail(ANA).deliver(mail("Convite", html = "<p>Ola Ana</p><a href=\"https://exemplo.com/c\">ver</a>"))
        val scenario = launch()
        waitFor("Convite")
        until("inbox recorded") { MailNotificationStore(app).isInitialized(ANA) }
        compose.onNodeWithText("Convite").performClick()
        waitFor("De: bia@example.com"); waitFor("Para: $ANA")
        val web = webView(scenario)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Ola Ana"))
        // Opening the message sets SEEN on the server copy.
        assertTrue(folder(ANA)!!.messages.single().isSet(Flags.Flag.SEEN))
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://exemplo.com/c")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must claim the navigation, and an ACTION_VIEW activity for the same link must
        // be started instead.
        scenario.onActivity { assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)) }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://exemplo.com/c", view.action to view.dataString)
    }

    @Test
    fun repliesMovesAndMarksUnreadFromTheReader() {
        seed(ANA)
        mkdir(ANA, "Arquivo")
        // The question is addressed to both ANA and BIA, so reply-all must list the sender
        // followed by both recipients.
        user(ANA).deliver(mail("Pergunta", from = "caio@example.com").apply { addRecipients(jakarta.mail.Message.RecipientType.TO, BIA); saveChanges() })
        val kept = StandIns.deliver(ANA, "dora@example.com", "Aviso", "Leia")
        launch()
        waitFor("Aviso").performClick()
        waitFor("Marcar como nao lida").performClick()
        waitFor("Mensagem marcada como nao lida.")
        assertFalse(folder(ANA)!!.getMessage(kept.uid).isSet(Flags.Flag.SEEN))
        compose.onNodeWithText("Mover").performClick()
        waitFor("Mensagem movida")
        // After the move, the message is gone from INBOX and present in Arquivo.
        assertEquals(listOf("Pergunta"), subjects(ANA))
        assertEquals(listOf("Aviso"), subjects(ANA, "Arquivo"))
        waitFor("Pergunta").performClick()
        waitFor("Responder a todos")
        compose.onAllNodes(hasText("Responder"), useUnmergedTree = true)[0].performClick()
        waitFor("Re: Pergunta"); waitFor("caio@example.com"); waitFor("Enviar")
        compose.onNodeWithText("←").performClick()
        waitFor("Pergunta").performClick()
        waitFor("Responder a todos").performClick()
        waitFor("caio@example.com, ana@example.com, bia@example.com")
    }

    @Test
    fun sendsWithAnAttachmentAndShowsAFailedSend() {
        seed(ANA)
        val scenario = launch()
        waitFor("Escrever").performClick()
        compose.onNodeWithText("Para").performTextInput(BIA)
        compose.onNodeWithText("Assunto").performTextInput("Relatorio")
        compose.onNodeWithText("Mensagem").performTextInput("Segue o anexo.")
        waitFor("Anexar").performClick()
        val file = File(app.cacheDir, "relatorio.txt").apply { writeText("numeros") }
        // Answers the attachment picker the app opened with a file Uri, as a document picker
        // would.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor("relatorio.txt")
        compose.onNodeWithText("Enviar").performClick()
        waitFor("Mensagem enviada.")
        val sent = stand.greenMail.receivedMessages.single { it.subject == "Relatorio" }
        val parts = sent.content as Multipart
        // The attachment is body part 1, after the text part at index 0.
        assertEquals("relatorio.txt", parts.getBodyPart(1).fileName)
        waitFor("Escrever").performClick()
        compose.onNodeWithText("Assunto").performTextInput("Sem destino")
        compose.onNodeWithText("Enviar").performClick()
        // Sending with no To shows the mail library's exception text, and Enviar stays on screen
        // because the composer remains open.
        waitFor("No recipient addresses")
        waitFor("Enviar")
    }

    @Test
    fun deletesSelectedMessagesAndEmptiesThemFromTheTrash() {
        seed(ANA)
        mkdir(ANA, "Trash")
        listOf("Um", "Dois", "Tres").forEach { StandIns.deliver(ANA, "caio@example.com", it, it) }
        launch()
        longPress("Um"); longPress("Dois")
        waitFor("2 selecionada(s)")
        compose.onNodeWithText("Excluir").performClick()
        waitFor("2 mensagem(ns) excluida(s).")
        assertEquals(listOf("Tres"), subjects(ANA))
        // Deleted messages are moved to the Trash folder, not erased.
        assertEquals(setOf("Um", "Dois"), subjects(ANA, "Trash").toSet())
        gone("Dois")
        // Only "Tres" is left, so the single Apagar button deletes it and the inbox becomes empty.
        compose.onNodeWithText("Apagar").performClick()
        waitFor("Mensagem excluida.")
        assertEquals(emptyList<String>(), subjects(ANA))
        // The drawer shows the server folder "Trash" under the label "Lixeira".
        openFromDrawer("Ana", "Lixeira")
        longPress("Dois")
        compose.onNodeWithText("Excluir definitivamente").performClick()
        waitFor("1 mensagem(ns) excluida(s) definitivamente.")
        // Permanent deletion removes only the selected "Dois" from Trash.
        assertEquals(setOf("Um", "Tres"), subjects(ANA, "Trash").toSet())
    }

    @Test
    fun removesAnAccountFromItsCard() {
        seed(ANA)
        // The device is registered in advance so the test can see removal unregister it.
        stand.server.devices[ANA] = mutableSetOf(deviceId(app))
        launch()
        openFromDrawer("Contas")
        waitFor("Remover").performClick()
        waitFor("Remover conta?")
        // The last Remover node is the button of the confirmation dialog, not the card's.
        compose.onAllNodes(hasText("Remover"), useUnmergedTree = true).run { get(fetchSemanticsNodes().size - 1) }.performClick()
        waitFor("Nenhuma conta configurada")
        until("device unregistered") { stand.server.devices.isEmpty() }
        assertTrue(LocalAccountStore(app).load().isEmpty())
        assertNull(SecureCredentialStore(app).getPassword(ANA))
        assertEquals(EmailNotificationMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun keepsTheDarkThemeAndPostsATestNotification() {
        seed(ANA)
        // use closes the first scenario, so the second launch has to read the dark theme back from
        // preferences.
        launch().use {
            compose.onNodeWithText("⚙").performClick()
            waitFor("Testar notificacao").performClick()
            // Without POST_NOTIFICATIONS the app asks for that permission and shows a prompt
            // instead of posting.
            waitFor("Permita notificacoes")
            it.onActivity { activity ->
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            }
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            compose.onNodeWithText("Testar notificacao").performClick()
            assertEquals(1, newMailNotifications().size)
            compose.onNodeWithText("Escuro").performClick()
            settle(3)
        }
        launch().onActivity { activity ->
            assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        }
    }

    private fun user(email: String) = stand.greenMail.userManager.getUserByEmail(email)

    private fun titled(title: String) = newMailNotifications().filter { it.extras.getString(android.app.Notification.EXTRA_TITLE) == title }

    @Test
    fun theServiceNotifiesNewMailAndEventsAndBootStartsItOnlyWithAccounts() {
        // A boot with no accounts starts nothing, while a package-replaced broadcast with an
        // account starts the monitor service.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        seed(ANA)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(EmailNotificationMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        user(ANA).deliver(mail("Antiga"))
        val store = MailNotificationStore(app)
        // The service is created and started directly, without the UI.
        val service = Robolectric.buildService(EmailNotificationMonitorService::class.java).create().startCommand(0, 1)
        try {
            until("first check") { store.isInitialized(ANA) }
            assertEquals(setOf(ANA), stand.server.devices.keys)
            // Mail already present before the first check, "Antiga", produces no notification.
            assertTrue(newMailNotifications().isEmpty())
            user(ANA).deliver(mail("Nova", from = "caio@example.com"))
            until("new mail notified") { titled("caio@example.com").size == 1 }
            val event = StandIns.deliver(ANA, "dora@example.com", "Evento", "y")
            until("event notified") { store.lastEventId(ANA) == event.id }
            assertTrue("$ANA|INBOX|${event.uid}" in store.loadKnown(ANA))
            // With the account server stopped, six seconds pass without lastEventId moving. After
            // the restart, the service catches up to the late event.
            stand.server.stop()
            val late = StandIns.deliver(ANA, "eva@example.com", "Atrasado", "z")
            Thread.sleep(6_000)
            assertEquals(event.id, store.lastEventId(ANA))
            stand.server.start()
            until("late event notified") { store.lastEventId(ANA) == late.id }
            // Each sender got exactly one notification, so the catch-up after the restart posts no
            // duplicates.
            assertEquals(listOf(1, 1), listOf("caio@example.com", "dora@example.com").map { titled(it).size })
        } finally {
            service.destroy()
        }
        // Launching with the notification's saved content intent opens the reader on that message.
        launch(shadowOf(titled("dora@example.com").single().contentIntent).savedIntent)
        waitFor("De: dora@example.com"); waitFor("Evento")
    }

    @Test
    fun theAppsSyncNotifiesNewMailThatOpensWhileTheAppIsOpen() {
        seed(ANA)
        val scenario = launch()
        until("inbox recorded") { MailNotificationStore(app).isInitialized(ANA) }
        user(ANA).deliver(mail("Chegou agora", from = "caio@example.com"))
        compose.onNodeWithText("↻").performClick()
        until("new mail notified") { titled("caio@example.com").size == 1 }
        val tap = shadowOf(titled("caio@example.com").single().contentIntent).savedIntent
        // The tap is delivered as a new intent to the running activity, which reaches the app's
        // new-intent listener.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
        waitFor("De: caio@example.com"); waitFor("Responder a todos")
    }

    @Test
    fun revalidationTakesANewServiceIdAndShowsARefusal() {
        seed(ANA)
        stand.server.serviceIds[ANA] = "svc-novo"
        // The first launch must store the server's new service id. Removing the id afterwards
        // makes the next launch's revalidation show a refusal.
        launch().use { until("new service id") { LocalAccountStore(app).load().single().serviceId == "svc-novo" } }
        stand.server.serviceIds.remove(ANA)
        launch()
        waitFor("Conta nao autorizada")
    }

    companion object {
        const val ANA = "ana@example.com"
        const val BIA = "bia@example.com"
        const val PASSWORD = "segredo"
    }
}
