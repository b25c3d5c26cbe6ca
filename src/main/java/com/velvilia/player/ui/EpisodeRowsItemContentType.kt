/*
 * Adapts a per-item content-type function to the index-based form lazy lists take.
 */
package com.velvilia.player.ui

class EpisodeRowsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
