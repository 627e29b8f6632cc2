/*
 * Posts JSON to two account endpoints with blocking OkHttp calls and turns each JSON reply into an
 * AccountConfig. validate sends the password and reads full IMAP and SMTP settings. revalidate
 * sends the stored service id and refreshes only authorization, service id, revalidation interval
 * and the server's texts. Both methods read the body once, and on a non-2xx status throw
 * IllegalStateException with text from extractServerMessage, which uses validationFallbackMessage
 * when the reply has no usable message. execute() blocks the calling thread until the response
 * arrives or the call fails.
 */
package br.com.qualalia.email.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * When no client is passed, each instance builds its own OkHttpClient.
 */
class QualaliaAccountApi(
    private val client: OkHttpClient = OkHttpClient()
) {
    private val accountValidatePath = "api/mobile/email/account_validate.php"
    private val accountRevalidatePath = "api/mobile/email/account_revalidate.php"

    /**
     * A null field means the server sent nothing usable for it: a blank string, or a port that is
     * missing, zero or negative.
     */
    data class AccountConfig(
        val authorized: Boolean,
        val serviceId: String?,
        val imapHost: String?,
        val imapPort: Int?,
        val imapSecurity: String?,
        val smtpHost: String?,
        val smtpPort: Int?,
        val smtpSecurity: String?,
        val smtpUsernameMode: String?,
        val smtpSamePassword: Boolean,
        val revalidateAfterSeconds: Long,
        val reason: String?,
        val message: String?
    )

    fun validate(email: String, password: String, deviceId: String, appVersion: String): AccountConfig {
        val json = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .toString()

        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("https://mail.orvalho.example/$accountValidatePath")
            .post(body)
            .header("Accept", "application/json")
            .build()

        /**
         * use closes the response after the body is read. A missing body becomes an empty string,
         * so both the error path and the success path can work from raw.
         */
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // For example, a 503 reply with body {"error":"down"} throws "down". A 503 reply with
            // a non-JSON body throws the 5xx fallback text, which contains 503.
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    extractServerMessage(
                        raw = raw,
                        fallback = validationFallbackMessage(response.code, accountValidatePath)
                    )
                )
            }
            // This is outside any try, so a 2xx reply whose body is empty or not a JSON object
            // throws JSONException to the caller.
            val j = JSONObject(raw)
            val account = j.optJSONObject("account")
            val imap = j.optJSONObject("imap")
            val smtp = j.optJSONObject("smtp")
            // A missing or non-boolean flag counts as not authorized.
            val authorized = j.optBoolean("authorized", false)
            // Values from the nested objects win; flat top-level keys are the fallback.
            val serviceId = account?.optString("service_id")?.takeIf { it.isNotBlank() }
                ?: j.optString("service_id").takeIf { it.isNotBlank() }
            val imapHost = imap?.optString("host")?.takeIf { it.isNotBlank() }
                ?: j.optString("imap_host").takeIf { it.isNotBlank() }
            // optInt gives 0 for a missing or non-numeric port, and takeIf turns 0 into null so
            // the flat key is used. For example, imap.port 0 with imap_port 993 yields 993. When
            // both are missing the result is null.
            val imapPort = imap?.optInt("port")?.takeIf { it > 0 }
                ?: j.optInt("imap_port").takeIf { it > 0 }
            val imapSecurity = imap?.optString("security")?.takeIf { it.isNotBlank() }
                ?: j.optString("imap_security").takeIf { it.isNotBlank() }
            val smtpHost = smtp?.optString("host")?.takeIf { it.isNotBlank() }
                ?: j.optString("smtp_host").takeIf { it.isNotBlank() }
            val smtpPort = smtp?.optInt("port")?.takeIf { it > 0 }
                ?: j.optInt("smtp_port").takeIf { it > 0 }
            val smtpSecurity = smtp?.optString("security")?.takeIf { it.isNotBlank() }
                ?: j.optString("smtp_security").takeIf { it.isNotBlank() }
            // Unlike the other SMTP fields, there is no flat top-level fallback for this one.
            val smtpUsernameMode = smtp?.optString("username_mode")?.takeIf { it.isNotBlank() }
            // Defaults to true both when the smtp object is absent and when it lacks the key.
            val smtpSamePassword = smtp?.optBoolean("same_password", true) ?: true
            // 21,600 seconds, which is six hours, applies when the key is absent or not numeric.
            val revalidateAfterSeconds = j.optLong("revalidate_after_seconds", 21_600L)
            val reason = j.optString("reason").takeIf { it.isNotBlank() }
            val message = j.optString("message").takeIf { it.isNotBlank() }

            return AccountConfig(
                authorized = authorized,
                serviceId = serviceId,
                imapHost = imapHost,
                imapPort = imapPort,
                imapSecurity = imapSecurity,
                smtpHost = smtpHost,
                smtpPort = smtpPort,
                smtpSecurity = smtpSecurity,
                smtpUsernameMode = smtpUsernameMode,
                smtpSamePassword = smtpSamePassword,
                revalidateAfterSeconds = revalidateAfterSeconds,
                reason = reason,
                message = message
            )
        }
    }

    /**
     * Sends the service id from an earlier validate result in place of the password, and posts to
     * the revalidate path.
     */
    fun revalidate(email: String, serviceId: String, deviceId: String, appVersion: String): AccountConfig {
        val json = JSONObject()
            .put("email", email)
            .put("service_id", serviceId)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .toString()

        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("https://mail.orvalho.example/$accountRevalidatePath")
            .post(body)
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                throw IllegalStateException(
                    extractServerMessage(
                        raw = raw,
                        fallback = validationFallbackMessage(response.code, accountRevalidatePath)
                    )
                )
            }

            val j = JSONObject(raw)

            val authorized = j.optBoolean("authorized", false)

            val account = j.optJSONObject("account")

            val accountServiceId = account
                ?.optString("service_id")
                ?.takeIf { it.isNotBlank() }
                ?: j.optString("service_id").takeIf { it.isNotBlank() }

            val revalidateAfterSeconds = j.optLong("revalidate_after_seconds", 21_600L)

            val reason = j.optString("reason").takeIf { it.isNotBlank() }

            val message = j.optString("message").takeIf { it.isNotBlank() }

            // This reply is never read for server settings. The IMAP and SMTP fields are always
            // null here, and smtpSamePassword is fixed at true, whatever the server sent.
            return AccountConfig(
                authorized = authorized,
                serviceId = accountServiceId,

                imapHost = null,
                imapPort = null,
                imapSecurity = null,

                smtpHost = null,
                smtpPort = null,
                smtpSecurity = null,

                smtpUsernameMode = null,
                smtpSamePassword = true,

                revalidateAfterSeconds = revalidateAfterSeconds,
                reason = reason,
                message = message
            )
        }
    }

    /**
     * runCatching turns a non-JSON body's JSONException into null. message is preferred over
     * error. When both are blank or absent, the fallback is used.
     */
    private fun extractServerMessage(raw: String, fallback: String): String {
        return runCatching {
            val json = JSONObject(raw)
            json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
        }.getOrNull() ?: fallback
    }

    /**
     * Branches are tested in order. 401 and 403 share one text. Any status from 500 through 599
     * gets the text that contains the code, and every other status gets the generic text with its
     * code. Only the 404 text names the path that was called.
     */
    private fun validationFallbackMessage(code: Int, path: String): String {
        return when {
            code == 404 -> "API mobile nao encontrada no servidor: $path"
            code == 401 || code == 403 -> "Conta nao autorizada pela infraestrutura Orvalho."
            code == 408 -> "Tempo esgotado ao validar a conta Orvalho."
            code in 500..599 -> "Servidor Orvalho temporariamente indisponivel ($code)."
            else -> "Falha ao validar conta Orvalho ($code)."
        }
    }
}
