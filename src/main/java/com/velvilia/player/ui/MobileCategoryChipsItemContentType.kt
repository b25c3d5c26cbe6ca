package com.velvilia.player.ui

import com.velvilia.player.data.CuratedCategory

/** Maps a list index to the content type of the category at that position. */
class MobileCategoryChipsItemContentType(
    private val contentType: (CuratedCategory) -> Any?,
    private val items: List<CuratedCategory>,
) : (Int) -> Any? {
    /**
     * Called with the same index range as the key lookup, so items must be the list the row was
     * built from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
