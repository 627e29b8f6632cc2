/*
 * Persists mail account connection settings in private SharedPreferences as one JSON array string
 * under the key "accounts". save writes each account's fields under snake_case keys, and load
 * reads them back into StoredAccount values, skipping unusable entries and filling defaults for
 * missing fields. The two methods share only that stored string, so each save replaces the whole
 * list.
 */
package br.com.qualalia.email.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LocalAccountStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("qualalia_email_accounts", Context.MODE_PRIVATE)

    data class StoredAccount(
        val id: String,
        val displayName: String,
        val email: String,
        val imapHost: String,
        val imapPort: Int,
        val imapSecurity: String,
        val smtpHost: String,
        val smtpPort: Int,
        val smtpSecurity: String,
        val serviceId: String,
        val revalidateAfterSeconds: Long,
    )

    fun load(): List<StoredAccount> {
        val raw = prefs.getString("accounts", "[]").orEmpty()
        // Unparseable stored text falls back to an empty array, so load returns an empty list
        // instead of throwing.
        val json = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        return buildList {
            for (i in 0 until json.length()) {
                // Array elements that are not JSON objects are skipped.
                val item = json.optJSONObject(i) ?: continue
                // A blank id or email hits continue while the arguments are built, so that entry
                // is dropped before add runs. Missing ports become 0 and security defaults to
                // "ssl_tls". The interval defaults to 21600 seconds and is raised to at least 300,
                // so a stored 60 loads as 300.
                add(
                    StoredAccount(
                        id = item.optString("id").ifBlank { null } ?: continue,
                        displayName = item.optString("display_name").ifBlank { item.optString("email") },
                        email = item.optString("email").ifBlank { null } ?: continue,
                        imapHost = item.optString("imap_host"),
                        imapPort = item.optInt("imap_port"),
                        imapSecurity = item.optString("imap_security").ifBlank { "ssl_tls" },
                        smtpHost = item.optString("smtp_host"),
                        smtpPort = item.optInt("smtp_port"),
                        smtpSecurity = item.optString("smtp_security").ifBlank { "ssl_tls" },
                        serviceId = item.optString("service_id").ifBlank { item.optString("id") },
                        revalidateAfterSeconds = item.optLong("revalidate_after_seconds", 21600L).coerceAtLeast(300L),
                    )
                )
            }
        }
    }

    fun save(accounts: List<StoredAccount>) {
        val json = JSONArray()
        accounts.forEach { account ->
            json.put(
                JSONObject()
                    .put("id", account.id)
                    .put("display_name", account.displayName)
                    .put("email", account.email)
                    .put("imap_host", account.imapHost)
                    .put("imap_port", account.imapPort)
                    .put("imap_security", account.imapSecurity)
                    .put("smtp_host", account.smtpHost)
                    .put("smtp_port", account.smtpPort)
                    .put("smtp_security", account.smtpSecurity)
                    .put("service_id", account.serviceId)
                    .put("revalidate_after_seconds", account.revalidateAfterSeconds)
            )
        }
        // apply writes in the background.
        prefs.edit().putString("accounts", json.toString()).apply()
    }
}
