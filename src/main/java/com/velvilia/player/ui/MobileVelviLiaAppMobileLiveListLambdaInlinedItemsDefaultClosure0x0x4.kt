package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.velvilia.player.data.LibraryItem

/** Item content of the live list: one row per live item. */
class MobileVelviLiaAppMobileLiveListLambdaInlinedItemsDefaultClosure0x0x4(
    private val items: List<LibraryItem>,
    private val onPlay: (LibraryItem) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty =
                dirty or
                    (if (composer.changed(scope)) {
                        4
                    } else {
                        2
                    })
        }
        if (changed and 48 == 0) {
            dirty =
                dirty or
                    (if (composer.changed(index)) {
                        32
                    } else {
                        16
                    })
        }
        // 146 means scope and index unchanged; bit 1 of dirty still forces the body to run.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(415654289)
            sourceInformation(composer, "CN(item)*1120@45418L27:MobileVelviLiaApp.kt#dhdneq")
            // Passes 0 as the changed flags, so MobileLiveRow compares its own parameters.
            MobileLiveRow(item, onPlay, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
