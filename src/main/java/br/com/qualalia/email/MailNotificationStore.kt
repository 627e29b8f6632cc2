/*
 * Keeps per-account notification state in one private SharedPreferences file. Each key is the
 * kind, a colon and the account id, so two accounts never share an entry. Every write uses apply,
 * which returns before the value reaches disk.
 */
package br.com.qualalia.email

import android.content.Context

/**
 * What the new-mail notifications remember per account id: the last event id seen, the message
 * ids already known, and whether the account's inbox was checked once.
 */
class MailNotificationStore(context: Context) {
    private val prefs = context.getSharedPreferences("qualalia_email_notifications", Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing was ever saved for this account.
     */
    fun lastEventId(accountId: String): Long = prefs.getLong("last_event_id:$accountId", 0L)

    fun saveLastEventId(accountId: String, eventId: Long) {
        prefs.edit().putLong("last_event_id:$accountId", eventId).apply()
    }

    /**
     * A missing set reads as empty, and the result is a fresh copy rather than the set held by the
     * preferences.
     */
    fun loadKnown(accountId: String): Set<String> = prefs.getStringSet("known:$accountId", null)?.toSet().orEmpty()

    /**
     * Replaces the known set with the given ids.
     */
    fun saveKnown(accountId: String, ids: Collection<String>) {
        prefs.edit().putStringSet("known:$accountId", ids.toSet()).apply()
    }

    fun isInitialized(accountId: String): Boolean = prefs.getBoolean("initialized:$accountId", false)

    fun markInitialized(accountId: String) {
        prefs.edit().putBoolean("initialized:$accountId", true).apply()
    }
}
