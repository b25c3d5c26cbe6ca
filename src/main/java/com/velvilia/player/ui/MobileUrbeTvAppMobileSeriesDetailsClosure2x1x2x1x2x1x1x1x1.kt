package com.velvilia.player.ui

import androidx.compose.runtime.MutableIntState

internal class MobileUrbeTvAppMobileSeriesDetailsClosure2x1x2x1x2x1x1x1x1(
    private val index: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Stores the tab's own position, so tapping a season selects exactly that index.
        selectedSeason.intValue = index
    }
}
