package com.velvilia.player.ui

/**
 * Default content type: returning null for every item puts all chips in one shared type.
 */
object MobileSeasonChipsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Nothing? fits any item type, and null is the only value it can return.
     */
    override fun invoke(item: Any?): Nothing? = null
}
