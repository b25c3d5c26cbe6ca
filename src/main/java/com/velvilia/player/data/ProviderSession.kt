/*
 * Pairs credentials with account details; ProviderStore saves every field except serverTimezone.
 */
package com.velvilia.player.data

data class ProviderSession(
    val credentials: ProviderCredentials,
    val status: String,
    val expirationDate: String?,
    val maxConnections: String?,
    val serverTimezone: String?
)
