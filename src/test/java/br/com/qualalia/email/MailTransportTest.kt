/*
 * Runs MailTransport against the GreenMail server from StandIns and checks each effect through
 * listMessages and listFolders, so the tests show the ordering, search, delete and move rules as a
 * mail client sees them.
 */
package br.com.qualalia.email

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MailTransport's rules on the GreenMail mail server: folder order, search, delete, move. */
@RunWith(RobolectricTestRunner::class)
class MailTransportTest {
    /**
     * JUnit builds a new instance per test, so this reset and user creation run before every test.
     */
    private val stand = StandIns.start().also { it.reset(); it.createUser(ANA, PASSWORD) }
    private val transport = MailTransport(ApplicationProvider.getApplicationContext<Application>())
    private val account = LocalAccountStore.StoredAccount(ANA, "Ana", ANA, StandIns.HOST, stand.greenMail.imap.port, "none", StandIns.HOST, stand.greenMail.smtp.port, "none", "s", 300)
    private val user = stand.greenMail.userManager.getUserByEmail(ANA)

    /**
     * An empty search string lists the whole folder, newest first.
     */
    private fun subjects(folder: String) = transport.listMessages(account, PASSWORD, folder, "").map { it.subject }

    /**
     * The message id ends in "|" and the UID that delete and move take; single() fails unless
     * exactly one message has the subject.
     */
    private fun uid(folder: String, subject: String) = transport.listMessages(account, PASSWORD, folder, "").single { it.subject == subject }.id.substringAfterLast('|').toLong()

    @Test
    fun foldersComeInboxFirstThenByKindWithPortugueseLabels() {
        // Creation order does not matter: INBOX comes first, then Drafts, Sent, Junk, Trash, then
        // any other folder, which keeps its own name as label.
        listOf("Zeta", "Trash", "Sent", "Junk", "Drafts").forEach { stand.greenMail.managers.imapHostManager.createMailbox(user, it) }
        val folders = transport.listFolders(account, PASSWORD)
        assertEquals(listOf("INBOX", "Drafts", "Sent", "Junk", "Trash", "Zeta"), folders.map { it.id })
        assertEquals(listOf("Caixa de entrada", "Rascunhos", "Enviados", "Spam", "Lixeira", "Zeta"), folders.map { it.label })
    }

    @Test
    fun searchMatchesSubjectOrSenderNewestFirst() {
        StandIns.deliver(ANA, "caio@example.com", "Orcamento", "1")
        StandIns.deliver(ANA, "dora@example.com", "Ferias", "2")
        StandIns.deliver(ANA, "caio@example.com", "Almoco", "3")
        // Delivered oldest first, listed newest first.
        assertEquals(listOf("Almoco", "Ferias", "Orcamento"), subjects("INBOX"))
        // GreenMail matches FROM on the whole address only.
        assertEquals(listOf("Almoco", "Orcamento"), transport.listMessages(account, PASSWORD, "INBOX", "caio@example.com").map { it.subject })
        assertEquals(listOf("Ferias"), transport.listMessages(account, PASSWORD, "INBOX", "Ferias").map { it.subject })
    }

    @Test
    fun deleteGoesToTheTrashAndIsForGoodInIt() {
        // No Trash exists yet, so the delete still has to empty INBOX.
        StandIns.deliver(ANA, "caio@example.com", "Velha", "1")
        transport.delete(account, PASSWORD, "INBOX", uid("INBOX", "Velha"))
        assertEquals(emptyList<String>(), subjects("INBOX"))
        stand.greenMail.managers.imapHostManager.createMailbox(user, "Trash")
        StandIns.deliver(ANA, "caio@example.com", "Outra", "2")
        transport.delete(account, PASSWORD, "INBOX", uid("INBOX", "Outra"))
        // Once Trash exists, deleting from INBOX moves the message there, and deleting inside
        // Trash removes it for good.
        assertEquals(listOf("Outra"), subjects("Trash"))
        transport.delete(account, PASSWORD, "Trash", uid("Trash", "Outra"))
        assertEquals(emptyList<String>(), subjects("Trash"))
    }

    @Test
    fun moveCreatesTheTargetFolder() {
        StandIns.deliver(ANA, "caio@example.com", "Guardar", "1")
        // "Arquivo" does not exist before the move.
        transport.move(account, PASSWORD, "INBOX", uid("INBOX", "Guardar"), "Arquivo")
        assertEquals(emptyList<String>(), subjects("INBOX"))
        assertEquals(listOf("Guardar"), subjects("Arquivo"))
    }

    companion object {
        const val ANA = "ana@example.com"
        const val PASSWORD = "segredo"
    }
}
