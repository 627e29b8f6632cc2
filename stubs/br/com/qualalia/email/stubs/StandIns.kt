// The set-up shared by the tests and AppStart: installs FakeAndroidKeyStore (for the device's AndroidKeyStore) and
// starts GreenMail (for the IMAP/SMTP mail server, on 127.0.0.1) and AccountEventsStandIn (for the account and events
// servers, HTTPS on 127.0.0.1:443). Call start() before the app creates SecureCredentialStore; reset() between tests.
package br.com.qualalia.email.stubs

import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date
import java.util.Properties
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

object StandIns {
    const val HOST = "127.0.0.1"
    private const val OWNER = "stand-ins-owner"
    lateinit var greenMail: GreenMail
        private set
    lateinit var server: AccountEventsStandIn
        private set
    private var owner: Thread? = null

    /** Installs the keystore stand-in and, once per class loader, starts the servers. Returns this, so `StandIns.start().server`. */
    @Synchronized
    fun start(): StandIns {
        FakeAndroidKeyStore.install()
        if (owner?.isAlive == true) return this
        // Another Robolectric sandbox (class loader) may hold the ports: stop its servers first.
        Thread.getAllStackTraces().keys.filter { it.name == OWNER }.forEach { it.interrupt(); it.join(10_000) }
        // Plain SMTP and IMAP, without TLS, on free ports picked at start rather than 25 and 143,
        // so clients must read greenMail.imap.port and greenMail.smtp.port.
        val mail = GreenMail(ServerSetupTest.SMTP_IMAP.map { it.createCopy(HOST).dynamicPort() }.toTypedArray()).apply { start() }
        val standIn = AccountEventsStandIn(HOST, mail.imap.port, mail.smtp.port).apply { start() }
        greenMail = mail
        server = standIn
        owner = thread(isDaemon = true, name = OWNER) {
            try { CountDownLatch(1).await() } catch (_: InterruptedException) { standIn.stop(); mail.stop() }
        }
        return this
    }

    /**
     * Drops all mail and every folder but INBOX, and the stand-in's accounts, devices and events. Users stay, since
     * deleting one under an open IMAP connection fails; createUser sets the password again.
     */
    fun reset() {
        greenMail.purgeEmailFromAllMailboxes()
        val hosts = greenMail.managers.imapHostManager
        greenMail.userManager.listUser().forEach { user ->
            hosts.listMailboxes(user, "*").filter { it.name != "INBOX" }.forEach(hosts.store::deleteMailbox)
        }
        server.reset()
    }

    /** A mail user whose login is [email]. */
    fun createUser(email: String, password: String): GreenMailUser = greenMail.setUser(email, password)

    /** Delivers a plain-text message to [to]'s INBOX and adds the matching event (uid = its IMAP UID there). */
    fun deliver(to: String, from: String, subject: String, text: String): AccountEventsStandIn.Event {
        val user = greenMail.userManager.getUserByEmail(to) ?: error("No mail user $to: createUser first")
        val message = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress(from))
            setRecipients(Message.RecipientType.TO, to)
            setSubject(subject, "UTF-8")
            setText(text, "UTF-8")
            sentDate = Date()
            saveChanges()
        }
        // The message is stored straight into the mailbox instead of passing through SMTP as a
        // real delivery would.
        val uid = greenMail.managers.imapHostManager.getInbox(user).appendMessage(message, Flags(), Date())
        return server.deliver(to, "INBOX", uid, from, subject)
    }
}
