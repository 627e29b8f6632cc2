/*
 * Asks the account API to validate an email and password for this device and returns the resulting
 * account configuration; failures propagate to the caller.
 */
package br.com.qualalia.email

import br.com.qualalia.email.data.QualaliaAccountApi

internal suspend fun registerAccountConfig(
    cleanEmail: String,
    password: String,
    deviceId: String
): QualaliaAccountApi.AccountConfig {
        return QualaliaAccountApi().validate(
            email = cleanEmail,
            password = password,
            deviceId = deviceId,
            appVersion = "0.1.30"
        )
    }
