/*
 * Holds one message's list data, keyed by uid within an account folder; dates are epoch
 * milliseconds.
 */
package br.com.qualalia.email.data

data class MailEnvelope(
    val uid: Long,
    val accountId: String,
    val folder: String,
    val fromName: String?,
    val fromEmail: String?,
    val subject: String?,
    val preview: String?,
    val dateEpochMs: Long,
    val seen: Boolean,
    val hasAttachments: Boolean,
)
