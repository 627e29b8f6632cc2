/*
 * Keeps account passwords in an encrypted preferences file. Each entry's key is the account id
 * with a fixed prefix, so put, get and remove all reach the same entry.
 */
package br.com.qualalia.email.data

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureCredentialStore(context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-SIV, so the same account id always finds
     * its entry. Values are encrypted with AES-GCM.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "qualalia_email_credentials",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun putPassword(accountId: String, password: String) {
        prefs.edit().putString("password:$accountId", password).apply()
    }

    /**
     * Returns null when no password is stored for this account.
     */
    fun getPassword(accountId: String): String? = prefs.getString("password:$accountId", null)

    fun remove(accountId: String) {
        prefs.edit().remove("password:$accountId").apply()
    }
}
