package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.velvilia.player.data.CuratedCategory

/** Item content of the category chip row: one chip per category. */
class MobileVelviLiaAppMobileCategoryChipsLambdaInlinedItemsDefaultClosure0x0x4(
    private val items: List<CuratedCategory>,
    private val selected: CuratedCategory,
    private val onSelect: (CuratedCategory) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-2 of changed describe scope; when zero, the caller gave no information, so
        // composer.changed decides: 4 for changed, 2 for unchanged.
        if (changed and 6 == 0) {
            dirty =
                dirty or
                    (if (composer.changed(scope)) {
                        4
                    } else {
                        2
                    })
        }
        // Bits 4-5 describe index the same way: 32 for changed, 16 for unchanged.
        if (changed and 48 == 0) {
            dirty =
                dirty or
                    (if (composer.changed(index)) {
                        32
                    } else {
                        16
                    })
        }
        // 146 means scope and index both unchanged with no forced bit, so the body may be skipped;
        // bit 1 still forces execution.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val category = items[index]
            composer.startReplaceGroup(1610844336)
            sourceInformation(composer, "CN(category)*1227@49595L22,1227@49546L71:MobileVelviLiaApp.kt#dhdneq")
            val label = category.label
            // Equality, not identity, decides which chip is selected.
            val value = selected == category
            sourceInformationMarkerStart(composer, -1472056414, "CC(remember):MobileVelviLiaApp.kt#9igjgp")
            // The click lambda is rebuilt only when onSelect or the category's ordinal changes;
            // otherwise the remembered lambda from the previous composition is reused.
            val invalid = composer.changed(onSelect) or composer.changed(category.ordinal)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks the first composition of this slot, when nothing is remembered
            // yet.
            if (invalid || remembered == Composer.Empty) {
                remembered = { onSelect.invoke(category) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            MobileChip(label, value, onClick, composer, 0)
            // Must pair with startReplaceGroup above so the slot table stays balanced on every
            // executed path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
