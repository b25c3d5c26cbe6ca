/*
 * Pairs a display label with an optional Media3 track override, plus flags that default to false
 * for an off entry and for the current selection.
 */
package com.velvilia.player.playback

import androidx.media3.common.TrackSelectionOverride

internal data class TrackChoice(
    val label: String,
    val override: TrackSelectionOverride?,
    val off: Boolean = false,
    val selected: Boolean = false,
)
