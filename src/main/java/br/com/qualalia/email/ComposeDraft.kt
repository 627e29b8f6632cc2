/*
 * Holds editable compose fields, including reply threading headers, each an empty string by
 * default.
 */
package br.com.qualalia.email

internal data class ComposeDraft(
    val to: String = "",
    val cc: String = "",
    val subject: String = "",
    val body: String = "",
    val inReplyTo: String = "",
    val references: String = ""
)
