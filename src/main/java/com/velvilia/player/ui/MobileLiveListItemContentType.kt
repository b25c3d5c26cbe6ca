package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

/** Maps a list index to the content type of the live item at that position. */
class MobileLiveListItemContentType(
    private val contentType: (LibraryItem) -> Any?,
    private val items: List<LibraryItem>,
) : (Int) -> Any? {
    /**
     * Uses the same items list as the key lookup, so both stay aligned by index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
