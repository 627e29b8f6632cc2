/*
 * Holds one account's IMAP and SMTP connection settings; active defaults to true.
 */
package br.com.qualalia.email.data

data class MailAccount(
    val id: String,
    val displayName: String,
    val email: String,
    val imapHost: String,
    val imapPort: Int,
    val imapSecurity: String,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpSecurity: String,
    val active: Boolean = true,
)
