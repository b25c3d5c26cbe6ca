/*
 * Gives every library item a null content type, ignoring the item.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem

object RecentRowDefaultContentType : (LibraryItem) -> Any? {
    override fun invoke(item: LibraryItem): Any? {
        return null
    }
}
