/*
 * Holds parental-control settings and derives whether kids restrictions apply.
 */
package com.velvilia.player.data

data class ParentalState(
    val kidsEnabled: Boolean,
    val activeProfile: ViewingProfile,
    val pinConfigured: Boolean
) {
    /**
     * True only when kids mode is enabled and the KIDS profile is active.
     */
    val kidsMode: Boolean
        get() = kidsEnabled && activeProfile == ViewingProfile.KIDS
}
