package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The provider account the panel hands out with the login or session refresh; session() turns it
 * into the provider session the app stores.
 */
data class UrbeProviderPayload(
    @SerializedName("server_url") val serverUrl: String,
    val username: String,
    val password: String,
    val status: String?,
    @SerializedName("expiration_date") val expirationDate: String?,
    @SerializedName("max_connections") val maxConnections: String?,
) {
    /**
     * A missing status counts as "Active"; serverTimezone stays null because this payload carries
     * no server info.
     */
    fun session(): ProviderSession = ProviderSession(
        credentials = ProviderCredentials(serverUrl, username, password),
        status = status ?: "Active",
        expirationDate = expirationDate,
        maxConnections = maxConnections,
        serverTimezone = null,
    )
}
