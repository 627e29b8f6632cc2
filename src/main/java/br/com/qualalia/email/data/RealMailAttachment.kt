/*
 * Describes one attachment of a mail message by its name, path and MIME type.
 */
package br.com.qualalia.email.data

data class RealMailAttachment(
    val name: String,
    val path: String,
    val mimeType: String
)
