/*
 * Adapts a per-item span function to the grid's span callback, which passes an index. The index
 * picks the library item, and the span scope is forwarded unchanged.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvilia.player.data.LibraryItem

class MobilePosterGridItemSpan(
    private val span: (LazyGridItemSpanScope, LibraryItem) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<LibraryItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan{
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
