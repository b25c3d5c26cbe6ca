/*
 * Returns null for every LibraryItem, so all search cards share one content type.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

object SearchRowDefaultContentType : (LibraryItem) -> Any? {
    override fun invoke(item: LibraryItem): Any? {
        return null
    }
}
