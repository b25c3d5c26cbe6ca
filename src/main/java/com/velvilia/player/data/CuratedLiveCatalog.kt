/*
 * Installs the curated live-channel list into a LibraryStore, from a bundled asset or from a
 * remote export. Both entry points build a source version and pass it to install. install returns
 * the stored summary when that token is already active; otherwise it converts, sorts, writes and
 * finalizes the channels.
 */
package com.velvilia.player.data

import android.content.Context

import com.google.gson.Gson

import java.security.MessageDigest

class CuratedLiveCatalog(private val context: Context) {
    fun installFallbackIfNeeded(store: LibraryStore): LibrarySummary {
        // Any existing live summary returns early, whatever its source, so the asset is read only
        // when the store has none.
        store.summary(CatalogKind.LIVE)?.let { return it }
        val bytes = context.assets.open(FILE_NAME).use { it.readBytes() }
        val export = Gson().fromJson(bytes.toString(Charsets.UTF_8), CuratedLiveExport::class.java)
        // The asset version is the first 8 digest bytes as 16 hex characters, so a changed asset
        // gives a new token.
        return install(store, export, "ASSET-${bytes.sha256Prefix()}")
    }

    /**
     * Without an export version, a hash of the channels' Gson JSON is used, so identical channel
     * lists give the same token.
     */
    fun installRemote(store: LibraryStore, export: CuratedLiveExport): LibrarySummary =
        install(store, export, "REMOTE-${export.version ?: export.channels.stableHash()}")

    private fun install(
        store: LibraryStore,
        export: CuratedLiveExport,
        sourceVersion: String
    ): LibrarySummary {
        val token = "CURATED-LIVE-$sourceVersion"
        // This check runs before schema validation, so an already active token returns even for an
        // export with another schema version.
        if (store.isActiveToken(CatalogKind.LIVE, token)) {
            return checkNotNull(store.summary(CatalogKind.LIVE)) { "No se pudo abrir la selección de canales." }
        }
        require(export.schemaVersion == SCHEMA_VERSION) { "La selección de canales tiene una versión incompatible." }
        // A channel is silently dropped if its category or quality string is not an exact enum
        // constant name.
        val items = export.channels.asSequence().mapNotNull { channel ->
            val category = runCatching { CuratedCategory.valueOf(channel.category) }.getOrNull() ?: return@mapNotNull null
            val quality = runCatching { StreamQuality.valueOf(channel.quality) }.getOrNull() ?: return@mapNotNull null
            // The item is paired with its position only for sorting, by category name, quality
            // name, position and then name; the pair is then reduced back to the item.
            LibraryItem(
                id = channel.id,
                kind = CatalogKind.LIVE,
                name = channel.name,
                category = category,
                quality = quality,
                imageUrl = channel.logo,
                extension = null,
                playbackUrl = channel.playbackUrl,
                currentProgram = channel.epgCurrent?.title,
                currentDescription = channel.epgCurrent?.description,
                currentStart = channel.epgCurrent?.startAt,
                currentEnd = channel.epgCurrent?.endAt,
                nextProgram = channel.epgNext?.title
            ) to channel.position
        }.sortedWith(compareBy({ it.first.category.name }, { it.first.quality?.name }, { it.second }, { it.first.name }))
            .map { it.first }.toList()
        // This also fails when the enum filter dropped every channel.
        require(items.isNotEmpty()) { "La selección de canales está vacía." }
        // All items go in one insertBatch call starting at 0, and finishSync gets items.size for
        // both counts.
        store.insertBatch(CatalogKind.LIVE, token, 0, items)
        store.finishSync(CatalogKind.LIVE, token, items.size, items.size)
        return checkNotNull(store.summary(CatalogKind.LIVE)) { "No se pudo instalar la selección de canales." }
    }

    companion object {
        private const val FILE_NAME = "velvilia-curation.json"
        private const val SCHEMA_VERSION = 1
    }
}

/**
 * %02x on a signed Byte still gives two digits; for example, -1 becomes ff.
 */
internal fun ByteArray.sha256Prefix(): String =
    MessageDigest.getInstance("SHA-256").digest(this).take(8).joinToString("") { "%02x".format(it) }

/**
 * The result depends on list order, so reordering channels changes the hash.
 */
internal fun List<CuratedLiveChannel>.stableHash(): String =
    Gson().toJson(this).toByteArray(Charsets.UTF_8).sha256Prefix()
