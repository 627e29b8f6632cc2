/*
 * Talks to a mobile e-mail HTTP API through OkHttp. It registers or unregisters a device for a
 * stored account, and it polls for mail events that come after a given event id. Each public
 * method builds a JSON payload from the account and device id and sends it through the shared post
 * helper. That helper blocks, parses the reply as a JSON object, and throws IllegalStateException
 * on an HTTP failure or an "ok": false body. pollEvents then maps each event object to EmailEvent,
 * accepting several alternative key names and filling defaults for blank fields.
 */
package br.com.qualalia.email.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class QualaliaEmailEventsApi(
    private val client: OkHttpClient = OkHttpClient()
) {
    data class EmailEvent(
        val eventId: Long,
        val email: String,
        val folder: String,
        val messageUid: String,
        val from: String,
        val subject: String,
        val preview: String
    )

    private val deviceRegisterPath = "api/mobile/email/device_register.php"
    private val deviceUnregisterPath = "api/mobile/email/device_unregister.php"
    private val eventsPollPath = "api/mobile/email/events_poll.php"

    /**
     * Sends the same payload shape as unregisterDevice; only the path differs. The reply is
     * discarded, so failures show up only as exceptions from post.
     */
    fun registerDevice(account: LocalAccountStore.StoredAccount, deviceId: String, appVersion: String) {
        val payload = JSONObject()
            .put("account_id", account.id)
            .put("email", account.email)
            .put("service_id", account.serviceId)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .put("platform", "android")

        post(deviceRegisterPath, payload)
    }

    fun unregisterDevice(account: LocalAccountStore.StoredAccount, deviceId: String, appVersion: String) {
        val payload = JSONObject()
            .put("account_id", account.id)
            .put("email", account.email)
            .put("service_id", account.serviceId)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .put("platform", "android")

        post(deviceUnregisterPath, payload)
    }

    /**
     * lastEventId is sent as the cursor. Events come back in the order the server lists them,
     * minus any entries that are skipped.
     */
    fun pollEvents(
        account: LocalAccountStore.StoredAccount,
        deviceId: String,
        lastEventId: Long
    ): List<EmailEvent> {
        val payload = JSONObject()
            .put("account_id", account.id)
            .put("email", account.email)
            .put("service_id", account.serviceId)
            .put("device_id", deviceId)
            .put("last_event_id", lastEventId)

        val json = post(eventsPollPath, payload)
        // A reply without an "events" array counts as no new events, not as an error.
        val items = json.optJSONArray("events") ?: return emptyList()
        val out = mutableListOf<EmailEvent>()

        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are dropped without an error.
            val item = items.optJSONObject(index) ?: continue

            // Prefer "event_id", falling back to "id" when it is missing or not positive
            val eventId = item.optLong("event_id", 0L).takeIf { it > 0L }
                ?: item.optLong("id", 0L)

            // Entries with no positive id in either key are skipped. For example, event_id 0 with
            // id -1 yields -1, so the entry is dropped.
            if (eventId <= 0L) continue

            // The email field falls back to the account's address and the folder falls back to
            // INBOX. messageUid and preview may end up empty strings.
            out += EmailEvent(
                eventId = eventId,
                email = firstString(item, "email", "account_email").ifBlank { account.email },
                folder = firstString(item, "folder", "mailbox", "folder_name").ifBlank { "INBOX" },
                messageUid = firstString(item, "message_uid", "uid", "message_id", "messageId"),
                from = firstString(item, "from", "from_name", "from_email", "sender")
                    .ifBlank { "Novo e-mail" },
                subject = firstString(item, "subject", "title")
                    .ifBlank { "(Sem assunto)" },
                preview = firstString(item, "preview", "snippet", "body_preview")
            )
        }

        return out
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val url = "https://api.mailapp.example/$path"

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .build()

        // execute blocks the calling thread until the reply arrives. use closes the response even
        // when one of the throws below fires.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                throw IllegalStateException(
                    extractServerMessage(raw, "Falha na API mobile de e-mail (${response.code}).")
                )
            }

            // A successful reply must be a JSON object; an empty or non-JSON body makes this
            // constructor throw JSONException.
            val json = JSONObject(raw)

            // A missing "ok" key counts as success; only an explicit false throws.
            if (!json.optBoolean("ok", true)) {
                throw IllegalStateException(
                    json.optString("message").ifBlank { "Falha na API mobile de e-mail." }
                )
            }

            return json
        }
    }

    /**
     * Tries "message", then "error", then the fallback. A body that is not valid JSON also yields
     * the fallback.
     */
    private fun extractServerMessage(raw: String, fallback: String): String {
        return runCatching {
            val json = JSONObject(raw)
            json.optString("message").ifBlank {
                json.optString("error")
            }.ifBlank { fallback }
        }.getOrElse { fallback }
    }

    /**
     * Returns the value of the first key that is non-blank. For keys ("subject", "title") with
     * subject "" and title "Hi", it returns "Hi"; if all are blank, it returns "".
     */
    private fun firstString(json: JSONObject, vararg keys: String): String {
        keys.forEach { key ->
            val value = json.optString(key)
            if (value.isNotBlank()) return value
        }

        return ""
    }
}
