/*
 * Returns the same fixed opaque color for every library item, ignoring which item is passed.
 */
package com.velvilia.player.ui

import androidx.compose.ui.graphics.Color
import com.velvilia.player.data.LibraryItem

internal object RecentChannelsAccent : (LibraryItem) -> Color {
    override fun invoke(it: LibraryItem): Color {
        return Color(0xFF236C72)
    }
}
