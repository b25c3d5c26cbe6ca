package com.velvilia.player.ui

/** Default content type for category chip items: always null. */
object MobileCategoryChipsDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every chip shares one content type and any chip's composition can be
     * reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
