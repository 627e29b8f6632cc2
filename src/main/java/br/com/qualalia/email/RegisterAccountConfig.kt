package br.com.qualalia.email

import br.com.qualalia.email.data.QualaliaAccountApi

private suspend fun registerAccountConfig(
    cleanEmail: String,
    password: String,
    deviceId: String
): QualaliaAccountApi.AccountConfig {
        // Exceptions from validation reach the caller; nothing is wrapped in Result here.
        return QualaliaAccountApi().validate(
            email = cleanEmail,
            password = password,
            deviceId = deviceId,
            versionName = "0.1.30"
        )
    }
