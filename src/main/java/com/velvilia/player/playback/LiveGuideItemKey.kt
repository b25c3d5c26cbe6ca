/*
 * Builds a row key by passing each index and its item to key.
 */
package com.velvilia.player.playback

internal class LiveGuideItemKey(
    private val items: List<PlaybackItem>,
    private val key: (Int, PlaybackItem) -> String
) : (Int) -> String {
    override fun invoke(index: Int): String = key(index, items[index])
}
