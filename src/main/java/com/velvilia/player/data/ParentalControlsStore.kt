/*
 * Persists parental-control settings in a private SharedPreferences file: the kids flag, the
 * active profile name, and a SHA-256 hex hash of the PIN. Each mutator validates its input with
 * require, which throws IllegalArgumentException on failure. It then writes with apply and returns
 * a fresh state(). Disabling kids mode and leaving KIDS for NORMAL both need the stored PIN to
 * verify.
 */
package com.velvilia.player.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class ParentalControlsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("velvilia_parental_controls", Context.MODE_PRIVATE)

    /**
     * An unknown or missing profile name falls back to NORMAL. While kids mode is off, NORMAL is
     * reported whatever profile is stored.
     */
    fun state(): ParentalState {
        val enabled = preferences.getBoolean(KEY_KIDS_ENABLED, false)
        val profile = runCatching {
            ViewingProfile.valueOf(preferences.getString(KEY_ACTIVE_PROFILE, ViewingProfile.NORMAL.name) ?: ViewingProfile.NORMAL.name)
        }.getOrDefault(ViewingProfile.NORMAL)
        return ParentalState(
            kidsEnabled = enabled,
            activeProfile = if (enabled) profile else ViewingProfile.NORMAL,
            pinConfigured = preferences.contains(KEY_PIN_HASH)
        )
    }

    /**
     * Only length is checked, so any four or more characters pass. The flag, the new hash and the
     * KIDS profile are written in one edit.
     */
    fun enableKids(pin: String): ParentalState {
        require(pin.length >= 4) { "El PIN debe tener al menos 4 números." }
        preferences.edit()
            .putBoolean(KEY_KIDS_ENABLED, true)
            .putString(KEY_PIN_HASH, hash(pin))
            .putString(KEY_ACTIVE_PROFILE, ViewingProfile.KIDS.name)
            .apply()
        // apply updates the in-memory preferences at once, so state() already sees the new values
        // even before the disk write finishes.
        return state()
    }

    fun configurePin(pin: String): ParentalState {
        require(pin.length >= 4) { "El PIN debe tener al menos 4 números." }
        preferences.edit().putString(KEY_PIN_HASH, hash(pin)).apply()
        return state()
    }

    /**
     * With no hash stored, verify is false, so this throws. The PIN hash is kept for later
     * re-enabling.
     */
    fun disableKids(pin: String): ParentalState {
        require(verify(pin)) { "PIN incorrecto." }
        preferences.edit().putBoolean(KEY_KIDS_ENABLED, false).putString(KEY_ACTIVE_PROFILE, ViewingProfile.NORMAL.name).apply()
        return state()
    }

    fun changePin(currentPin: String, newPin: String): ParentalState {
        require(verify(currentPin)) { "PIN actual incorrecto." }
        require(newPin.length >= 4) { "El PIN nuevo debe tener al menos 4 números." }
        preferences.edit().putString(KEY_PIN_HASH, hash(newPin)).apply()
        return state()
    }

    /**
     * The PIN is demanded only when moving from an active KIDS profile to NORMAL; switching into
     * KIDS needs none.
     */
    fun switchProfile(profile: ViewingProfile, pin: String? = null): ParentalState {
        val current = state()
        if (profile == ViewingProfile.NORMAL && current.kidsEnabled && current.activeProfile == ViewingProfile.KIDS) {
            require(pin != null && verify(pin)) { "PIN incorrecto." }
        }
        preferences.edit().putString(KEY_ACTIVE_PROFILE, profile.name).apply()
        return state()
    }

    /**
     * Returns false when no PIN has been configured.
     */
    fun verify(pin: String): Boolean {
        val expected = preferences.getString(KEY_PIN_HASH, null) ?: return false
        return expected == hash(pin)
    }

    /**
     * The constant prefix is hashed along with the PIN; each digest byte becomes two lowercase hex
     * digits, giving 64 characters.
     */
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest("VelviLia:$value".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Preference keys shared by every read and write above.
     */
    companion object {
        private const val KEY_ACTIVE_PROFILE = "active_profile"
        private const val KEY_KIDS_ENABLED = "kids_enabled"
        private const val KEY_PIN_HASH = "pin_hash"
    }
}
