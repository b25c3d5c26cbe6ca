/*
 * Index-to-key adapter: applies the key function to the library item at the given index.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

class MobileSeasonChipsItemKey(
    private val key: (LibraryItem) -> Any?,
    private val items: List<LibraryItem>,
) : (Int) -> Any?{
    override fun invoke(index: Int): Any? = key(items[index])
}
