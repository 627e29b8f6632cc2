/*
 * Immutable value holding one message's listing fields, including the unread and attachment flags
 * and the owning account's email.
 */
package br.com.qualalia.email.data

data class RealMailMessage(
    val id: String,
    val accountId: String,
    val folder: String,
    val from: String,
    val subject: String,
    val preview: String,
    val date: String,
    val unread: Boolean,
    val hasAttachment: Boolean,
    val accountEmail: String,
)
