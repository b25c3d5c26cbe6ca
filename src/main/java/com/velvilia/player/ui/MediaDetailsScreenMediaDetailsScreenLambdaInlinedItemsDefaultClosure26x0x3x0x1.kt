package com.velvilia.player.ui

/**
 * Default key function: returning null for every item leaves keys unset.
 */
object MediaDetailsScreenMediaDetailsScreenLambdaInlinedItemsDefaultClosure26x0x3x0x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
