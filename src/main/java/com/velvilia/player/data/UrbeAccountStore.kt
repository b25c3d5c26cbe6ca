/*
 * Keeps the login token, username and display name in encrypted shared preferences, with keys
 * encrypted by AES256-SIV and values by AES256-GCM under an AES256-GCM master key.
 */
package com.velvilia.player.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class UrbeAccountStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "velvilia_account",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns null until save has run, and again after clear.
     */
    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    fun save(token: String, account: UrbeAccount) {
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, account.username)
            .putString(KEY_NAME, account.displayName)
            .apply()
    }

    /**
     * Removes every entry in this preferences file, not only the three keys that save writes.
     */
    fun clear() = preferences.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_NAME = "name"
    }
}
