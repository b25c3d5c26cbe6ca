/*
 * Accent colour for favourites rows: every item gets the same colour, the one movies use for
 * continue watching.
 */
package com.velvilia.player.ui

import androidx.compose.ui.graphics.Color
import com.velvilia.player.data.LibraryItem

internal object FavoritesAccent : (LibraryItem) -> Color {
    override fun invoke(it: LibraryItem): Color {
        return Color(0xFF315E52)
    }
}
