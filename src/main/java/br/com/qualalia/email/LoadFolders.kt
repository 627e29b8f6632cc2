/*
 * Fetches an account's mail folders from the transport, passing the stored form of the account and
 * its password.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.RealMailFolder

internal suspend fun loadFolders(
    mailTransport: MailTransport,
    account: MailAccountUi,
    password: String
): List<RealMailFolder> {
    return mailTransport.listFolders(stored(account), password)
}
