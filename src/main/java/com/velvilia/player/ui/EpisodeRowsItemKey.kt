/*
 * Adapts a per-item key function to an index-based key lookup.
 */
package com.velvilia.player.ui

class EpisodeRowsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
