/*
 * Loads the full detail of a listed message by recovering its uid from the message id and reading
 * it from the message's folder.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail
import br.com.qualalia.email.data.RealMailMessage

internal suspend fun openMessage(
    mailTransport: MailTransport,
    account: MailAccountUi,
    password: String,
    message: RealMailMessage
): RealMailDetail {
    // The uid is the text after the last '|', so an id ending in "|42" gives 42; a non-numeric
    // tail throws NumberFormatException.
    val uid = message.id.substringAfterLast('|').toLong()
    return mailTransport.readMessage(stored(account), password, message.folder, uid)
}
