package com.velvilia.player.data

/**
 * A session refresh returns the current account and the provider data for the stored token.
 */
data class UrbeSessionResponse(
    val account: UrbeAccount,
    val provider: UrbeProviderPayload,
)
