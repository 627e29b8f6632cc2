// Stands in for the maker's account server (mail.orvalho.example: account_validate.php, account_revalidate.php) and
// events server (api.mailapp.example: device_register.php, device_unregister.php, events_poll.php), written from the
// app's QualaliaAccountApi and QualaliaEmailEventsApi: HTTPS on 127.0.0.1:443 for both names, JSON in and out.
// Validation logs in to the mail server (IMAP) with the given e-mail and password; deliver() stands for the mail
// server's delivery hook that feeds the events.
package br.com.qualalia.email.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Session
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AccountEventsStandIn(
    private val mailHost: String,
    private val imapPort: Int,
    private val smtpPort: Int,
    private val port: Int = 443,
) {
    data class Event(val id: Long, val email: String, val folder: String, val uid: Long, val from: String, val subject: String)

    /** Lower-case e-mail -> service id, for every account that validated. Change an entry to hand out a new id, drop it to refuse revalidation. */
    val serviceIds: MutableMap<String, String> = ConcurrentHashMap()
    /** account_id -> device ids registered for it. */
    val devices: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    /** Every event delivered, in id order. */
    val events: MutableList<Event> = CopyOnWriteArrayList()
    @Volatile var revalidateAfterSeconds = 21_600L
    private val nextServiceId = AtomicLong(1)
    private var nextEventId = 1L
    private var server: HttpsServer? = null
    private var threads: ExecutorService? = null

    /** The mail server's delivery hook: a message [uid] reached [folder] of [email]'s mailbox. */
    fun deliver(email: String, folder: String, uid: Long, from: String, subject: String): Event = synchronized(events) {
        Event(nextEventId++, email, folder, uid, from, subject).also { events += it }
    }

    fun reset() = synchronized(events) { serviceIds.clear(); devices.clear(); events.clear(); nextEventId = 1 }

    fun start() {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore") ?: error("-Dstub.keystore is not set")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        // The first provider's TLS: Conscrypt where Robolectric installs it (its EC parameters break the JDK's TLS there).
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        threads = Executors.newCachedThreadPool { Thread(it, "account-events-stand-in").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/mobile/email/", ::handle)
            executor = threads
            start()
        }
    }

    fun stop() {
        server?.stop(0); threads?.shutdownNow(); server = null; threads = null
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val (code, answer) = try {
            val body = JSONObject(it.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            when (it.requestURI.path.removePrefix("/api/mobile/email/")) {
                "account_validate.php" -> validate(body)
                "account_revalidate.php" -> revalidate(body)
                "device_register.php" -> device(body, register = true)
                "device_unregister.php" -> device(body, register = false)
                "events_poll.php" -> poll(body)
                else -> 404 to JSONObject().put("message", "Not found: ${it.requestURI.path}")
            }
        } catch (e: Exception) {
            500 to JSONObject().put("message", "Stand-in error: $e")
        }
        val bytes = answer.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(code, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun validate(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim()
        try {
            Session.getInstance(Properties()).getStore("imap").apply { connect(mailHost, imapPort, email, body.optString("password")) }.close()
        } catch (e: AuthenticationFailedException) {
            return 401 to JSONObject().put("authorized", false).put("reason", "invalid_credentials").put("message", "E-mail ou senha incorretos.")
        }
        val serviceId = serviceIds.getOrPut(email.lowercase()) { "svc-${nextServiceId.getAndIncrement()}" }
        return 200 to authorized(email, serviceId)
            .put("imap", JSONObject().put("host", mailHost).put("port", imapPort).put("security", "none"))
            .put("smtp", JSONObject().put("host", mailHost).put("port", smtpPort).put("security", "none")
                .put("username_mode", "email").put("same_password", true))
    }

    private fun revalidate(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim()
        val serviceId = serviceIds[email.lowercase()]
            ?: return 200 to JSONObject().put("authorized", false).put("reason", "unknown_account").put("message", "Conta nao autorizada: valide a conta de novo.")
        return 200 to authorized(email, serviceId)
    }

    private fun authorized(email: String, serviceId: String) = JSONObject().put("authorized", true)
        .put("account", JSONObject().put("email", email).put("service_id", serviceId))
        .put("revalidate_after_seconds", revalidateAfterSeconds)

    private fun device(body: JSONObject, register: Boolean): Pair<Int, JSONObject> {
        val account = body.optString("account_id")
        val device = body.optString("device_id")
        if (register) devices.getOrPut(account) { ConcurrentHashMap.newKeySet() }.add(device)
        else devices[account]?.let { if (it.remove(device) && it.isEmpty()) devices.remove(account) }
        return 200 to JSONObject().put("ok", true)
    }

    private fun poll(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim()
        val after = body.optLong("last_event_id", 0L)
        val found = events.filter { it.email.equals(email, ignoreCase = true) && it.id > after }.sortedBy { it.id }
        return 200 to JSONObject().put("ok", true).put("events", JSONArray(found.map { event ->
            JSONObject().put("event_id", event.id).put("email", event.email).put("folder", event.folder)
                .put("message_uid", event.uid.toString()).put("from", event.from).put("subject", event.subject)
        }))
    }
}
