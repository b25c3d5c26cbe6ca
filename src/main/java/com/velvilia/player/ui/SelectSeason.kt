/*
 * A no-argument callback that writes its fixed index into selectedSeason whenever it is invoked.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableIntState

internal class SelectSeason(
    private val index: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedSeason.intValue = index
    }
}
