/*
 * Unregisters this device for the given account with the events API; exceptions are not caught.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.QualaliaEmailEventsApi

internal suspend fun removeAccountDevice(account: MailAccountUi, deviceId: String) {
    QualaliaEmailEventsApi().unregisterDevice(stored(account), deviceId, "0.1.30")
}
