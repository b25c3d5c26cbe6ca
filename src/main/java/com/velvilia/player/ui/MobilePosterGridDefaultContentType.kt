package com.velvilia.player.ui

/**
 * Default content type: returning null for every item puts all cells in one shared type.
 */
object MobilePosterGridDefaultContentType : (Any?) -> Nothing? {
    /**
     * Nothing? fits any item type, and null is the only value it can return.
     */
    override fun invoke(item: Any?): Nothing? = null
}
