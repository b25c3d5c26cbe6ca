/*
 * Turns a per-item content-type function into an index lookup over items, for the grid's items
 * call.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

class MobilePosterGridItemContentType(
    private val contentType: (LibraryItem) -> Any?,
    private val items: List<LibraryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
