package com.velvilia.player.ui

/**
 * Default key function: returning null for every item leaves keys unset.
 */
object RelatedRowDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
