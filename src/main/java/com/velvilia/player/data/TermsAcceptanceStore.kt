/*
 * Stores per-user terms acceptance in app-private preferences; accepted reads false until accept
 * has stored true under the same key.
 */
package com.velvilia.player.data

import android.content.Context

class TermsAcceptanceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("velvilia_terms_acceptance", Context.MODE_PRIVATE)

    fun accepted(username: String): Boolean {
        return preferences.getBoolean(key(username), false)
    }

    fun accept(username: String) {
        preferences.edit().putBoolean(key(username), true).apply()
    }

    /**
     * Trimming and lowercasing make " User " and "user" share one flag, stored under
     * accepted:user.
     */
    private fun key(username: String): String = "accepted:${username.trim().lowercase()}"
}
