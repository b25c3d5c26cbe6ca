/*
 * Holds the items to play and the chosen start index, which selected clamps into the list's range.
 */
package com.velvilia.player.playback

data class PlaybackQueue(
    val items: List<PlaybackItem>,
    val selectedIndex: Int,
    val startFromBeginning: Boolean = false
) {
    val selected: PlaybackItem
        get() = items[selectedIndex.coerceIn(items.indices)]
}
