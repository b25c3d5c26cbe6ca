/*
 * Turns catalog entries, series episodes, library items and history entries into PlaybackItem
 * values. When no stored playback URL is used, buildUri makes the stream URI from the provider
 * credentials, with a live, movie or series path segment chosen from the kind or type. fromLibrary
 * either keeps a non-blank stored URL or rebuilds the item as a CatalogPreview for fromCatalog.
 * Catalog and library items of the series kind yield null. Episode items come from fromEpisode or
 * from an EPISODE history entry.
 */
package com.velvilia.player.playback

import android.net.Uri
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CatalogPreview
import com.velvilia.player.data.HistoryEntry
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.SeriesEpisode

object PlaybackItemFactory {
    fun fromCatalog(
        item: CatalogPreview,
        kind: CatalogKind,
        credentials: ProviderCredentials
    ): PlaybackItem? {
        // Returning from inside the when means the rest of the function only sees LIVE or MOVIE,
        // so context has just two outcomes.
        val type = when (kind) {
            CatalogKind.LIVE -> PlaybackType.LIVE
            CatalogKind.MOVIES -> PlaybackType.MOVIE
            CatalogKind.SERIES -> return null
        }
        val context = if (type == PlaybackType.LIVE) "live" else "movie"
        // Whitespace is trimmed, and a blank value is treated like a missing one before the
        // fallback applies.
        val extension = item.extension?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() }
            ?: if (type == PlaybackType.LIVE) "" else ""
        val uri = buildUri(
            credentials = credentials,
            context = context,
            id = item.id,
            extension = extension
        )
        return PlaybackItem(
            id = item.id,
            title = item.name,
            uri = uri,
            type = type,
            isLive = type == PlaybackType.LIVE,
            extension = extension
        )
    }

    /**
     * Never returns null: every episode is addressed under the series segment by its own id.
     */
    fun fromEpisode(
        episode: SeriesEpisode,
        credentials: ProviderCredentials
    ): PlaybackItem {
        val extension = episode.extension?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() } ?: ""
        val uri = buildUri(
            credentials = credentials,
            context = "series",
            id = episode.id,
            extension = extension
        )
        return PlaybackItem(
            id = episode.id,
            title = "" + episode.seasonNumber + "" + episode.episodeNumber + "" + episode.title,
            uri = uri,
            type = PlaybackType.EPISODE,
            isLive = false,
            extension = extension
        )
    }

    /**
     * A non-blank playbackUrl is parsed as given and keeps the programme fields. Otherwise
     * fromCatalog rebuilds the URI and those fields stay null. The series kind yields null on both
     * paths.
     */
    fun fromLibrary(item: LibraryItem, credentials: ProviderCredentials): PlaybackItem? {
        val direct = item.playbackUrl?.takeIf { it.isNotBlank() }
        if (direct != null) {
            val type = when (item.kind) {
                CatalogKind.LIVE -> PlaybackType.LIVE
                CatalogKind.MOVIES -> PlaybackType.MOVIE
                CatalogKind.SERIES -> return null
            }
            // Here only a null extension takes the fallback, and the stored value is not trimmed.
            val extension = item.extension ?: if (type == PlaybackType.LIVE) "" else ""
            return PlaybackItem(
                id = item.id,
                title = item.name,
                uri = Uri.parse(direct),
                type = type,
                isLive = type == PlaybackType.LIVE,
                extension = extension,
                currentProgram = item.currentProgram,
                currentDescription = item.currentDescription,
                currentStart = item.currentStart,
                currentEnd = item.currentEnd,
                nextProgram = item.nextProgram
            )
        }
        // fromCatalog reads only id, name and extension, so categoryId and imageUrl do not affect
        // the result.
        val preview = CatalogPreview(
            id = item.id,
            name = item.name,
            categoryId = null,
            imageUrl = item.imageUrl,
            extension = item.extension
        )
        return fromCatalog(preview, item.kind, credentials)
    }

    fun fromHistory(entry: HistoryEntry, credentials: ProviderCredentials): PlaybackItem {
        val context = when (entry.type) {
            PlaybackType.LIVE -> "live"
            PlaybackType.MOVIE -> "movie"
            PlaybackType.EPISODE -> "series"
        }
        val extension = entry.extension?.trim()?.trimStart(*charArrayOf())?.takeIf { it.isNotBlank() }
            ?: if (entry.type == PlaybackType.LIVE) "" else ""
        // A stored non-blank URL wins, and the credential-built URI is only the fallback.
        val uri = entry.playbackUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            ?: buildUri(credentials, context, entry.id, extension)
        return PlaybackItem(
            id = entry.id,
            title = entry.title,
            uri = uri,
            type = entry.type,
            isLive = entry.type == PlaybackType.LIVE,
            extension = extension
        )
    }

    private fun buildUri(
        credentials: ProviderCredentials,
        context: String,
        id: String,
        extension: String
    ): Uri {
        val base = credentials.serverUrl.trimEnd(*charArrayOf())
        // Username, password and id are percent-encoded, so a slash or space in them cannot add
        // path segments. For example, user "a b", pass p, id 7 and extension ts under live give
        // base/live/a%20b/p/7.ts.
        val user = Uri.encode(credentials.username)
        val pass = Uri.encode(credentials.password)
        val safeId = Uri.encode(id)
        return Uri.parse("$base/$context/$user/$pass/$safeId.$extension")
    }
}
