/*
 * Groups the server address and login that ProviderStore persists together.
 */
package com.velvilia.player.data

data class ProviderCredentials(
    val serverUrl: String,
    val username: String,
    val password: String
)
