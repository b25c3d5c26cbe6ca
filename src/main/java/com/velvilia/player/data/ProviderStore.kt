/*
 * Persists one provider session in an EncryptedSharedPreferences file whose keys and values are
 * encrypted under a MasterKey. save writes each stored field, load rebuilds a session only when
 * server, username and password are all present, and clear wipes the whole file. serverTimezone is
 * never written, so a loaded session always has it null.
 */
package com.velvilia.player.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class ProviderStore(context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * The file name must stay unchanged or previously saved sessions are no longer found.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "velvilia_provider",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(session: ProviderSession) {
        // apply writes in the background; a null expirationDate or maxConnections removes that key
        // instead of storing a value.
        preferences.edit()
            .putString(KEY_SERVER, session.credentials.serverUrl)
            .putString(KEY_USERNAME, session.credentials.username)
            .putString(KEY_PASSWORD, session.credentials.password)
            .putString(KEY_STATUS, session.status)
            .putString(KEY_EXPIRATION, session.expirationDate)
            .putString(KEY_MAX_CONNECTIONS, session.maxConnections)
            .apply()
    }

    fun load(): ProviderSession? {
        // Any missing credential field yields null rather than a partial session.
        val server = preferences.getString(KEY_SERVER, null) ?: return null
        val username = preferences.getString(KEY_USERNAME, null) ?: return null
        val password = preferences.getString(KEY_PASSWORD, null) ?: return null
        return ProviderSession(
            credentials = ProviderCredentials(server, username, password),
            status = preferences.getString(KEY_STATUS, "Active") ?: "Active",
            expirationDate = preferences.getString(KEY_EXPIRATION, null),
            maxConnections = preferences.getString(KEY_MAX_CONNECTIONS, null),
            serverTimezone = null
        )
    }

    fun clear() {
        // Removes every key in this file, not only the ones listed below.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_SERVER = "server"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_STATUS = "status"
        const val KEY_EXPIRATION = "expiration"
        const val KEY_MAX_CONNECTIONS = "max_connections"
    }
}
