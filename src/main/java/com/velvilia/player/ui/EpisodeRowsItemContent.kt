/*
 * Draws one row of a lazy episode list. items holds the season's episodes already split into rows,
 * and each card shows the saved position found in episodeProgressState under its episode id, or 0.
 * A tap looks the episode up in season.episodes and reports the season with that index. The index
 * therefore counts from the start of the full season, not from the start of the row.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvilia.player.data.SeriesEpisode
import com.velvilia.player.data.SeriesSeason

class EpisodeRowsItemContent(
    private val items: List<List<SeriesEpisode>>,
    private val season: SeriesSeason,
    private val onEpisodeSelected: (SeriesSeason, Int) -> Unit,
    private val episodeProgressState: MutableState<Map<String, Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowEpisodes = items[index]
        // The progress map is read through the state here, so rows recompose when saved positions
        // change.
        val progress by episodeProgressState
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowEpisodes.forEach { episode ->
                val positionMs = progress[episode.id] ?: 0L
                EpisodeCard(
                    episode = episode,
                    positionMs = positionMs,
                    modifier = Modifier.weight(1f),
                    onClick = remember(season, episode, onEpisodeSelected) {
                        {
                            // Position of the episode within its season
                            val idx = season.episodes.indexOfFirst { it.id == episode.id }
                            // indexOfFirst gives -1 when the id isn't in the season; in that case
                            // the tap does nothing.
                            if (idx >= 0) onEpisodeSelected(season, idx)
                        }
                    },
                )
            }
            // Fill short rows so every card keeps the same width
            repeat(4 - rowEpisodes.size) {
                // Rows hold up to four cards. A row of three adds one spacer and a full row adds
                // none; a count over four gives a negative repeat, which adds nothing.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
