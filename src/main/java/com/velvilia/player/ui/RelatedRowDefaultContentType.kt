package com.velvilia.player.ui

/**
 * Default content type: returning null for every item puts all cards in one shared type.
 */
object RelatedRowDefaultContentType : (Any?) -> Any? {
    /**
     * Takes Any? so it matches RelatedRowItemContentType, whose items are typed List<Any?>.
     */
    override fun invoke(item: Any?): Any? = null
}
