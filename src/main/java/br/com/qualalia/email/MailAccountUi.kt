/*
 * Maps accounts between their stored form and the in-memory form the screens use, and maps server
 * folders to their screen form. Converting to the stored form drops folders, and converting back
 * leaves them empty until the next folder load fills them.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.RealMailFolder

/**
 * An account as the screens hold it: the stored settings plus its folders, which live in memory
 * only and are reloaded from the server.
 */
internal data class MailAccountUi(
    val id: String,
    val displayName: String,
    val email: String,
    val imapHost: String,
    val imapPort: Int,
    val imapSecurity: String,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpSecurity: String,
    val serviceId: String,
    val revalidateAfterSeconds: Long,
    val folders: List<MailFolderUi> = emptyList(),
) {
    /**
     * Copies every field except folders, so saving an account never writes its folder list.
     */
    fun toStoredAccount(): LocalAccountStore.StoredAccount = LocalAccountStore.StoredAccount(
        id = id,
        displayName = displayName,
        email = email,
        imapHost = imapHost,
        imapPort = imapPort,
        imapSecurity = imapSecurity,
        smtpHost = smtpHost,
        smtpPort = smtpPort,
        smtpSecurity = smtpSecurity,
        serviceId = serviceId,
        revalidateAfterSeconds = revalidateAfterSeconds,
    )
}

/**
 * A folder of an account: id is the folder's full name on the server.
 */
internal data class MailFolderUi(val id: String, val label: String)

/**
 * Arguments are positional, so their order must match MailAccountUi's constructor. folders takes
 * its empty default.
 */
internal fun LocalAccountStore.StoredAccount.toUi(): MailAccountUi = MailAccountUi(
    id, displayName, email, imapHost, imapPort, imapSecurity, smtpHost, smtpPort, smtpSecurity, serviceId, revalidateAfterSeconds
)

/**
 * Keeps the server folder's id and label unchanged.
 */
internal fun RealMailFolder.toUi(): MailFolderUi = MailFolderUi(id, label)

/**
 * Function form of toStoredAccount.
 */
internal fun stored(account: MailAccountUi): LocalAccountStore.StoredAccount = account.toStoredAccount()
