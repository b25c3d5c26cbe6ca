/*
 * Turns a per-item key function into an index-based one for a lazy row by reading items[index].
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

class SearchRowItemKey(
  private val key: (LibraryItem) -> Any,
  private val items: List<LibraryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
