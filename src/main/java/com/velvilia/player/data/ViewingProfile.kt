package com.velvilia.player.data

/**
 * The label is the Spanish text shown as the active profile; name is what the preferences store.
 */
enum class ViewingProfile(val label: String) {
    /**
     * Renaming a constant changes the name saved in preferences.
     */
    NORMAL("Normal"),
    KIDS("Infantil"),
}
