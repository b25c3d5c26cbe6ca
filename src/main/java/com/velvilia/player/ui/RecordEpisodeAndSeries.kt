/*
 * Records an episode through LibraryRepository, then records a second PlaybackItem that takes the
 * series' id and name but the episode's URI and extension. The episode is always recorded before
 * the series entry.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.CoroutineScope

internal class RecordEpisodeAndSeries(
    private val repository: LibraryRepository,
    private val episode: PlaybackItem,
    private val series: LibraryItem
) : suspend (CoroutineScope) -> Unit {
    // Records the episode itself, then an entry for its series pointing at the same stream.
    override suspend fun invoke(scope: CoroutineScope) {
        repository.record(episode)
        // The series entry is still typed EPISODE, and its fifth argument is always false.
        repository.record(
            PlaybackItem(
                series.id,
                series.name,
                episode.uri,
                PlaybackType.EPISODE,
                false,
                episode.extension
            )
        )
    }
}
