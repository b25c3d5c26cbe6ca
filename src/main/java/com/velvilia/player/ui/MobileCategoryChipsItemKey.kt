package com.velvilia.player.ui

import com.velvilia.player.data.CuratedCategory

/** Maps a list index to the key of the category at that position. */
class MobileCategoryChipsItemKey(
    private val key: (CuratedCategory) -> Any,
    private val items: List<CuratedCategory>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key function must give
     * distinct values for distinct categories.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
