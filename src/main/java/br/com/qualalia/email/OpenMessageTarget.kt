/*
 * Reads a message's detail when the folder and uid are already known, so unlike openMessage it
 * parses no id.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail

internal suspend fun openMessageTarget(
    mailTransport: MailTransport,
    account: MailAccountUi,
    password: String,
    folder: String,
    uid: Long
): RealMailDetail {
    return mailTransport.readMessage(stored(account), password, folder, uid)
}
