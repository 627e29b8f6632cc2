/*
 * Holds the full view of a message: its header fields, both body forms and its attachments.
 */
package br.com.qualalia.email.data

data class RealMailDetail(
    val message: RealMailMessage,
    val to: String,
    val cc: String,
    val html: String,
    val plain: String,
    val messageId: String,
    val references: String,
    val attachments: List<RealMailAttachment>
)
