/*
 * Bundles the fields of one outgoing message: sender account and password, recipient lines,
 * subject, body, attachment URIs, and threading headers that default to empty.
 */
package br.com.qualalia.email.data

import android.net.Uri

data class ComposePayload(
    val fromAccount: LocalAccountStore.StoredAccount,
    val password: String,
    val to: String,
    val cc: String,
    val bcc: String,
    val subject: String,
    val body: String,
    val attachments: List<Uri> = emptyList(),
    val inReplyTo: String = "",
    val references: String = "",
)
