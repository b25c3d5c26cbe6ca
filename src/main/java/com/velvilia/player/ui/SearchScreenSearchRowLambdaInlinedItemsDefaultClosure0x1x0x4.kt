package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import com.velvilia.player.data.LibraryItem

/**
 * Composes one search result card per index, reading the item from items at that index.
 */
class SearchScreenSearchRowLambdaInlinedItemsDefaultClosure0x1x0x4(
  private val items: List<LibraryItem>,
  private val onOpen: (LibraryItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int,
    ) {
        var changed = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Fold scope and index changes into the change mask when the caller left them undecided
        if ((changed and 6 == 0))  {
            changed = (changed or (if (composer.changed(scope)) 4 else 2))
        }

        if ((changed and 48 == 0))  {
            changed = (changed or (if (composer.changed(index)) 32 else 16))
        }

        // Skips the body only when the scope and index slots both read 2 and 16, meaning
        // unchanged, and bit 0 is clear.
        if (composer.shouldExecute(((changed and 147 != 146)), (changed and 1)))  {
            if (androidx.compose.runtime.isTraceInProgress())  {
                androidx.compose.runtime.traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            // Throws if index is outside items, so items must match the count given to the list.
            val item = items[index]
            composer.startReplaceGroup(-598330382)
            sourceInformation(composer, "CN(item)*209@8070L16,209@8030L57:SearchScreen.kt#dhdneq")
            sourceInformationMarkerStart(composer, 1227626248, "CC(remember):SearchScreen.kt#9igjgp")
            // Rebuilds the click lambda only when onOpen or item changes, so onClick stays stable
            // for SearchResultCard.
            var invalid = ((composer.changed(onOpen)) or (composer.changed(item)))
            var cached = composer.rememberedValue()
            if ((invalid or (cached == Composer.Empty))) {
                cached = {
                    onOpen(item)
                }
                composer.updateRememberedValue(cached)
            }

            val onClick = cached as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            SearchResultCard(item, onClick, composer, 0)
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress())  {
                androidx.compose.runtime.traceEventEnd()
            }

        }
        else  {
            composer.skipToGroupEnd()
        }

    }
}
