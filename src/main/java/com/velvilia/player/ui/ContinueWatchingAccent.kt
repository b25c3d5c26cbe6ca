/*
 * Picks an accent colour for a library item: movies get one fixed colour, and every other kind
 * gets the second colour.
 */
package com.velvilia.player.ui

import androidx.compose.ui.graphics.Color
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem

internal object ContinueWatchingAccent : (LibraryItem) -> Color {
    override fun invoke(it: LibraryItem): Color {
        if (it.kind == CatalogKind.MOVIES) {
            return Color(0xFF315E52)
        } else {
            return Color(0xFF53406D)
        }
    }
}
