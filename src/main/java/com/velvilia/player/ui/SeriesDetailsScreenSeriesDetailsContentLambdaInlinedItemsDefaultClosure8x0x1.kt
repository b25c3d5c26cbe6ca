package com.velvilia.player.ui

/**
 * Default content type for every item: always null, so all rows share one type.
 */
object SeriesDetailsScreenSeriesDetailsContentLambdaInlinedItemsDefaultClosure8x0x1 : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
