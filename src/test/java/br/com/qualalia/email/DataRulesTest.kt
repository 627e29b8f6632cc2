/*
 * Checks, under Robolectric, how LocalAccountStore reads stored accounts back and how the account
 * and events clients turn server answers into values or IllegalStateExceptions. Each client gets
 * its OkHttpClient from answering(), which fabricates the response, so every test is a canned
 * input and the fields expected from it.
 */
package br.com.qualalia.email

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.QualaliaAccountApi
import br.com.qualalia.email.data.QualaliaEmailEventsApi
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the stored accounts and of the two server clients' answers. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val account = LocalAccountStore.StoredAccount("ana@x.br", "Ana", "ana@x.br", "h", 1, "none", "h", 2, "none", "svc", 300)

    /**
     * The interceptor never calls proceed, so no request reaches the network;
     * Response.Builder.build() requires request, protocol and message, hence the placeholder "-".
     */
    private fun answering(code: Int, body: String) = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("-").body(body.toResponseBody()).build()
    }.build()

    @Test
    fun storedAccountsDropEntriesWithoutIdOrEmailAndTakeDefaults() {
        // Only c and d should survive: an empty id, a blank email and the bare number 7 are
        // skipped without failing the load.
        val raw = """[{"id":"","email":"a@x"},{"id":"b","email":" "},7,{"id":"c","email":"c@x","revalidate_after_seconds":60},
            {"id":"d","email":"d@x","display_name":"D","service_id":"s","imap_security":"none","imap_port":143}]"""
        // commit() finishes the write before load() reads the same file and key.
        context.getSharedPreferences("qualalia_email_accounts", Context.MODE_PRIVATE).edit().putString("accounts", raw).commit()
        val (c, d) = LocalAccountStore(context).load().also { assertEquals(listOf("c", "d"), it.map { a -> a.id }) }
        // c shows the defaults: name from email, ssl_tls, service id from id, port 0, and its 60
        // seconds raised to 300; d with no interval gets 21600.
        assertEquals(listOf("c@x", "ssl_tls", "c", "0", "300"), listOf(c.displayName, c.imapSecurity, c.serviceId, "${c.imapPort}", "${c.revalidateAfterSeconds}"))
        assertEquals(listOf("D", "none", "s", "143", "21600"), listOf(d.displayName, d.imapSecurity, d.serviceId, "${d.imapPort}", "${d.revalidateAfterSeconds}"))
    }

    @Test
    fun validationPrefersNestedKeysAndLetsPortZeroFallThrough() {
        // Nested keys beat flat ones, but a nested port of 0 falls through to imap_port 1143; smtp
        // lacks a nested host, so smtp_host is used, and its port 0 with no smtp_port stays null.
        val body = """{"authorized":true,"service_id":"flat","account":{"service_id":"nested"},"imap":{"host":"imap.n","port":0},
            "imap_host":"imap.f","imap_port":1143,"smtp_host":"smtp.f","smtp":{"port":0,"same_password":false}}"""
        val config = QualaliaAccountApi(answering(200, body)).validate("a@x", "p", "d", "v")
        assertTrue(config.authorized)
        assertEquals(listOf("nested", "imap.n", 1143, "smtp.f", null, false, 21600L), listOf(config.serviceId, config.imapHost, config.imapPort, config.smtpHost, config.smtpPort, config.smtpSamePassword, config.revalidateAfterSeconds))
        // A 200 answer without "authorized" reads as refused, not as an error, keeping the reason.
        val refused = QualaliaAccountApi(answering(200, """{"reason":"r"}""")).revalidate("a@x", "s", "d", "v")
        assertEquals(listOf(false, null, "r"), listOf(refused.authorized, refused.imapHost, refused.reason))
    }

    @Test
    fun failedValidationTellsTheServerMessageOrAFallbackByStatus() {
        fun message(code: Int, body: String) = assertThrows(IllegalStateException::class.java) {
            QualaliaAccountApi(answering(code, body)).validate("a@x", "p", "d", "v")
        }.message
        // Without a body message, even in a body that is not JSON, the text is picked by status,
        // with unknown codes appended.
        assertEquals("Conta nao autorizada pela infraestrutura Orvalho.", message(403, "nao e json"))
        assertEquals("API mobile nao encontrada no servidor: api/mobile/email/account_validate.php", message(404, ""))
        assertEquals("Tempo esgotado ao validar a conta Orvalho.", message(408, "{}"))
        assertEquals("Servidor Orvalho temporariamente indisponivel (503).", message(503, "{}"))
        assertEquals("Falha ao validar conta Orvalho (418).", message(418, "{}"))
        // "message" wins over "error".
        assertEquals("primeiro", message(401, """{"message":"primeiro","error":"segundo"}"""))
        assertEquals("segundo", message(401, """{"error":"segundo"}"""))
    }

    @Test
    fun polledEventsTakeEventIdThenIdAndFallBackKeyByKey() {
        // event_id 0 falls through to id 7; id -1 and "junk" are dropped.
        val body = """{"events":[{"event_id":0,"id":7,"mailbox":"Work","uid":"42","sender":"S","title":"T","account_email":"b@x"},
            {"id":-1,"subject":"x"},"junk",{"event_id":9,"message_id":"m"}]}"""
        val (first, second) = QualaliaEmailEventsApi(answering(200, body)).pollEvents(account, "d", 0).also { assertEquals(listOf(7L, 9L), it.map { e -> e.eventId }) }
        assertEquals(listOf("b@x", "Work", "42", "S", "T"), listOf(first.email, first.folder, first.messageUid, first.from, first.subject))
        assertEquals(listOf("ana@x.br", "INBOX", "m", "Novo e-mail", "(Sem assunto)"), listOf(second.email, second.folder, second.messageUid, second.from, second.subject))
        assertEquals(0, QualaliaEmailEventsApi(answering(200, "{}")).pollEvents(account, "d", 0).size)
    }

    @Test
    fun eventsCallsFailOnOkFalseAndOnErrorStatus() {
        fun message(code: Int, body: String) = assertThrows(IllegalStateException::class.java) {
            QualaliaEmailEventsApi(answering(code, body)).registerDevice(account, "d", "v")
        }.message
        // A 200 with "ok":false still fails; error statuses use "error", else a generic text with
        // the status.
        assertEquals("recusado", message(200, """{"ok":false,"message":"recusado"}"""))
        assertEquals("Falha na API mobile de e-mail.", message(200, """{"ok":false}"""))
        assertEquals("erro", message(500, """{"error":"erro"}"""))
        assertEquals("Falha na API mobile de e-mail (502).", message(502, "<html>"))
    }
}
