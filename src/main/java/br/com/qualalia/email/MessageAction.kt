/*
 * Applies one named action to a single opened message, using the folder recorded in its detail and
 * the uid passed in separately.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailDetail

internal suspend fun messageAction(
    action: String,
    mailTransport: MailTransport,
    account: MailAccountUi,
    password: String,
    detail: RealMailDetail,
    uid: Long,
    targetFolder: String
) {
    // Only "delete", "unseen", "move" and "seen" are handled; any other string does nothing, and
    // targetFolder matters only for "move".
    when (action) {
        "delete" -> mailTransport.delete(stored(account), password, detail.message.folder, uid)
        "unseen" -> mailTransport.setSeen(stored(account), password, detail.message.folder, uid, false)
        "move" -> mailTransport.move(stored(account), password, detail.message.folder, uid, targetFolder)
        "seen" -> mailTransport.setSeen(stored(account), password, detail.message.folder, uid, true)
    }
}
