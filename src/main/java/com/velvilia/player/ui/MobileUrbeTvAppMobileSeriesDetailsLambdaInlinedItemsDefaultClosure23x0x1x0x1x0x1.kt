package com.velvilia.player.ui

/**
 * Default key for items: returning null for every item leaves keying to index.
 */
object MobileUrbeTvAppMobileSeriesDetailsLambdaInlinedItemsDefaultClosure23x0x1x0x1x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
