/*
 * Composes the grid cell at an index. It hands the library item at that index, the playable flag
 * and onPlay to MobilePosterCard.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.velvilia.player.data.LibraryItem

class MobilePosterGridItemContent(
    private val items: List<LibraryItem>,
    private val playable: Boolean,
    private val onPlay: (LibraryItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        MobilePosterCard(item, playable, onPlay)
    }
}
