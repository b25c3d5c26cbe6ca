package com.velvilia.player.ui

/** Default content type for live list items: always null. */
object MobileLiveListDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every live row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
