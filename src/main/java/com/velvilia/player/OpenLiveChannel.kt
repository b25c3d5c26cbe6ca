/*
 * Opens playback for a live channel with a queue made of the first 500 live items that share its
 * category and quality. If that page is empty, the channel alone is used. Each item goes through
 * PlaybackItemFactory, and items it rejects are dropped. The queue, the channel and Home as the
 * origin are then passed to openLibraryPlayback together with the shared state.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import kotlinx.coroutines.CoroutineScope

/** Starts live playback with the channels of the same category and quality. */
internal class OpenLiveChannel(
  private val repository: LibraryRepository,
  private val liveItem: LibraryItem,
  private val credentials: ProviderCredentials,
  private val selected: MutableState<Destination>,
  private val parentalState: MutableState<ParentalState>,
  private val playbackOrigin: MutableState<Destination>,
  private val protectedPlayback: MutableState<PlaybackQueue?>,
  private val scope: CoroutineScope,
  private val playbackQueue: MutableState<PlaybackQueue?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    val channels = repository.page(
      CatalogKind.LIVE, liveItem.category, liveItem.quality, 0, 500
    ).ifEmpty { listOf(liveItem) }
    // A channel missing from the page gives -1 here, which is clamped to 0, so the queue then
    // starts at its first item.
    val startIndex = channels.indexOfFirst { it.id == liveItem.id }.coerceAtLeast(0)
    val queueItems = channels.mapNotNull {
      PlaybackItemFactory.fromLibrary(it, credentials)
    }
    // When the factory rejects every channel, nothing is opened and the state is left as it was.
    if (queueItems.isNotEmpty()) {
      openLibraryPlayback(
        selected = selected,
        parentalState = parentalState,
        playbackOrigin = playbackOrigin,
        protectedPlayback = protectedPlayback,
        scope = scope,
        repository = repository,
        playbackQueue = playbackQueue,
        item = liveItem,
        queue = PlaybackQueue(queueItems, startIndex.coerceIn(queueItems.indices)),
        origin = Destination.Home,
      )
    }
  }
}
