/*
 * Gives every guide row the same content type, null.
 */
package com.velvilia.player.playback

internal class LiveGuideItemType(
    private val items: List<PlaybackItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
