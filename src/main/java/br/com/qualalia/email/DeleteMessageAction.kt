/*
 * Deletes one message on the server, using the folder recorded on the message and the uid the
 * caller supplies.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailMessage

internal fun deleteMessageAction(
    mailTransport: MailTransport,
    account: MailAccountUi,
    password: String,
    message: RealMailMessage,
    uid: Long,
) {
    mailTransport.delete(stored(account), password, message.folder, uid)
}
