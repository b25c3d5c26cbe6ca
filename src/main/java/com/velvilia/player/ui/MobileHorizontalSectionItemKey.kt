package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

/** Maps a list index to the key of the library item at that position. */
class MobileHorizontalSectionItemKey(
    private val key: (LibraryItem) -> Any,
    private val items: List<LibraryItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; keys must be unique within the
     * section.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
