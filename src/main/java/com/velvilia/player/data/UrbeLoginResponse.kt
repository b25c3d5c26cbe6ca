/*
 * Login reply holding the session token, the account record and a provider payload.
 */
package com.velvilia.player.data

data class UrbeLoginResponse(
    val token: String,
    val account: UrbeAccount,
    val provider: UrbeProviderPayload,
)
