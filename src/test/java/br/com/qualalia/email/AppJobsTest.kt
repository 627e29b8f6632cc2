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
import androidx.compose.ui.test.SemanticsNodeInteraction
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** Each job of the app, run from MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stand = StandIns.start()
    private val hosts get() = stand.greenMail.managers.imapHostManager

    @Before
    fun users() {
        StandIns.reset()
        StandIns.createUser(ANA, PASSWORD)
    }

    private fun settle(rounds: Int = 1) = repeat(rounds) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        compose.waitForIdle()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "never: $what" }
            settle()
        }
    }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)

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

    private fun folder(email: String, name: String = "INBOX") = hosts.getFolder(stand.greenMail.userManager.getUserByEmail(email), name)

    private fun subjects(email: String, name: String = "INBOX") = folder(email, name)?.messages.orEmpty().map { it.mimeMessage.subject }

    private fun mkdir(email: String, name: String) = hosts.createMailbox(stand.greenMail.userManager.getUserByEmail(email), name)

    private fun mail(subject: String, from: String = "bia@example.com", html: String? = null) = MimeMessage(Session.getInstance(Properties())).apply {
        setFrom(InternetAddress(from))
        setRecipients(jakarta.mail.Message.RecipientType.TO, ANA)
        this.subject = subject
        if (html == null) setText("Texto de $subject") else setContent(html, "text/html; charset=UTF-8")
        saveChanges()
    }

    private fun openFromDrawer(vararg labels: String) {
        compose.onNodeWithText("☰").performClick()
        labels.forEach { label ->
            waitFor(label)
            compose.onAllNodes(hasText(label), useUnmergedTree = true).run { get(fetchSemanticsNodes().size - 1) }.performClick()
            settle(5)
        }
    }

    private fun longPress(text: String) = waitFor(text).performTouchInput { longClick() }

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
        compose.onNodeWithText("E-mail").performTextInput(" Ana@Example.com ")
        compose.onNodeWithText("Senha").performTextInput(PASSWORD)
        compose.onNodeWithText("Nome").performTextInput("Ana")
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Primeira")
        waitFor("Caixa de entrada")
        assertEquals(listOf(ANA), LocalAccountStore(app).load().map { it.email })
        assertEquals(PASSWORD, SecureCredentialStore(app).getPassword(ANA))
        assertEquals(setOf(ANA), stand.server.devices.keys)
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
        folder(ANA)!!.setFlags(Flags(Flags.Flag.SEEN), true, read.uid, null, false)
        mkdir(ANA, "Projetos").appendMessage(mail("No projeto"), Flags(), java.util.Date())
        launch()
        waitFor("Para Ana"); waitFor("Para Bia"); waitFor("Ja lida")
        compose.onNodeWithText("Nao lidas").performClick()
        waitFor("Nao lidas"); gone("Ja lida"); waitFor("Para Bia")
        compose.onNodeWithText("Todas").performClick()
        openFromDrawer("Ana", "Projetos")
        waitFor("No projeto"); gone("Para Bia")
        openFromDrawer("Todas as caixas")
        waitFor("Para Bia")
        compose.onNodeWithText("⌕").performClick()
        compose.onNodeWithText("Buscar e-mails").performTextInput("dora")
        compose.onNodeWithText("↻").performClick()
        waitFor("Ja lida"); gone("Para Bia"); gone("Para Ana")
    }

    companion object {
        const val ANA = "ana@example.com"
        const val BIA = "bia@example.com"
        const val PASSWORD = "segredo"
    }
}
