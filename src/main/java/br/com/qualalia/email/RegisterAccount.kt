/*
 * Saves an account's password and the account list on the device, then registers the device for
 * that account with the events API. Only the outcome of that last step comes back as a Result.
 */
package br.com.qualalia.email

import android.content.Context
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.QualaliaEmailEventsApi
import br.com.qualalia.email.data.SecureCredentialStore

internal suspend fun registerAccount(
    context: Context,
    accountId: String,
    password: String,
    accountStore: LocalAccountStore,
    newAccounts: List<MailAccountUi>,
    account: MailAccountUi,
    deviceId: String
): Result<Unit> {
        // The credential store is given the application context rather than the caller's context.
        val applicationContext = context.applicationContext
        SecureCredentialStore(applicationContext).putPassword(
            accountId,
            password
        )
        // Both local writes happen before the remote call and stay in place if it fails; anything
        // they throw is not caught here.
        accountStore.save(newAccounts.map(MailAccountUi::toStoredAccount))
        return try {
            QualaliaEmailEventsApi().registerDevice(
                account.toStoredAccount(),
                deviceId,
                "0.1.30"
            )
            Result.success(Unit)
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }
