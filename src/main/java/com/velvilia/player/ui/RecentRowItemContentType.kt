/*
 * Turns a per-item content-type function into a per-index one, and an index outside the list
 * throws.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

class RecentRowItemContentType(
  private val contentType: (LibraryItem) -> Any?,
  private val items: List<LibraryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
