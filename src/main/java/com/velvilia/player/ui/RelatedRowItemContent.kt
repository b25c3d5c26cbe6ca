/*
 * Renders one card of a lazy related row. It reads the item at the index, finds that item's
 * position in related by id, and passes RelatedCard the first and last flags, the shared action
 * focus requester and a remembered select callback. Only the card at position 0 gets
 * firstRelatedRequester.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.velvilia.player.data.LibraryItem

class RelatedRowItemContent(
    private val items: List<LibraryItem>,
    private val firstRelatedRequester: FocusRequester,
    private val firstActionRequester: FocusRequester,
    private val onRelated: (LibraryItem) -> Unit,
    private val related: MutableState<List<LibraryItem>>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // An id absent from related gives -1, which coerceAtLeast turns into 0, so such an item is
        // handled as the first card.
        val controlIndex = related.value.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        val modifier = if (controlIndex == 0) Modifier.focusRequester(firstRelatedRequester) else Modifier
        val first = controlIndex == 0
        val last = controlIndex == related.value.lastIndex
        val actionRequester = firstActionRequester
        val onSelect = remember(onRelated, item) { { onRelated(item) } }
        RelatedCard(
            item,
            modifier,
            first,
            last,
            actionRequester,
            onSelect,
        )
    }
}
