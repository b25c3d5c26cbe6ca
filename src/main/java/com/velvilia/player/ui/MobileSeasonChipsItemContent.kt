/*
 * Composes one season chip. The season's position in the loaded SeriesDetails decides whether the
 * chip is selected. Its click handler is a SelectSeason built from that position and the shared
 * selectedSeason state, and it is remembered per position. detailsState must already hold details,
 * because its value is taken with !!.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvilia.player.data.SeriesDetails
import com.velvilia.player.data.SeriesSeason

class MobileSeasonChipsItemContent(
    private val items: List<SeriesSeason>,
    private val selectedSeason: MutableIntState,
    private val detailsState: MutableState<SeriesDetails?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val season = items[index]
        val details = detailsState.value!!
        val seasonIndex = details.seasons.indexOf(season)
        MobileChip(
            season.name,
            selectedSeason.intValue == seasonIndex,
            remember(selectedSeason, seasonIndex) {
                SelectSeason(seasonIndex, selectedSeason)
            }
        )
    }
}
