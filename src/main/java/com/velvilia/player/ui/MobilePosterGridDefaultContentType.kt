package com.velvilia.player.ui

/**
 * Default key for items: returning null for every item leaves keying to index.
 */
object MobilePosterGridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
