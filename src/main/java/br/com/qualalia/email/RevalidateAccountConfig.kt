package br.com.qualalia.email

import br.com.qualalia.email.data.QualaliaAccountApi

/**
 * Builds a new QualaliaAccountApi on each call and passes a fixed "0.1.30" string. Call it from a
 * coroutine.
 */
internal suspend fun revalidateAccountConfig(account: MailAccountUi, deviceId: String): QualaliaAccountApi.AccountConfig = QualaliaAccountApi().revalidate(account.email, account.serviceId, deviceId, "0.1.30")
