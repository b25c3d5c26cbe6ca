package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velvilia.player.data.LibraryItem

/**
 * Composes one recent-row card per index, reading the item from items at that index.
 */
class RecentHomeScreenRecentRowLambdaInlinedItemsDefaultClosure0x1x0x4(
  private val items: List<LibraryItem>,
  private val iconFor: (LibraryItem) -> ImageVector,
  private val accentFor: (LibraryItem) -> Color,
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

        // Bits 4-5 do the same for index: 32 changed, 16 same.
        if ((changed and 48 == 0))  {
            changed = (changed or (if (composer.changed(index)) 32 else 16))
        }

        // Masking with 147 keeps bit 0 and the scope and index slots; 146 means both are unchanged
        // and bit 0 is clear, so the body may skip.
        if (composer.shouldExecute(((changed and 147 != 146)), (changed and 1)))  {
            if (androidx.compose.runtime.isTraceInProgress())  {
                androidx.compose.runtime.traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            // Throws if index is outside items, so items must match the count given to the list.
            val item = items[index]
            composer.startReplaceGroup(-2076593137)
            sourceInformation(composer, "CN(item)*345@12835L16,341@12668L183:RecentHomeScreen.kt#dhdneq")
            val icon = iconFor(item)
            val accent = accentFor(item)
            sourceInformationMarkerStart(composer, -621171027, "CC(remember):RecentHomeScreen.kt#9igjgp")
            // Rebuilding the click lambda only when onOpen or item changes keeps onClick stable
            // between recompositions, so the card is not redrawn needlessly.
            var invalid = ((composer.changed(onOpen)) or (composer.changed(item)))
            var cached = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been stored yet.
            if ((invalid or (cached == Composer.Empty))) {
                cached = {
                    onOpen(item)
                }
                composer.updateRememberedValue(cached)
            }

            val onClick = cached as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // Passing 0 as the change mask leaves every RecentCard argument for it to check
            // itself.
            RecentCard(item, icon, accent, onClick, composer, 0)
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress())  {
                androidx.compose.runtime.traceEventEnd()
            }

        }
        else  {
            // Skipping keeps the previously emitted card when nothing relevant changed.
            composer.skipToGroupEnd()
        }

    }
}
