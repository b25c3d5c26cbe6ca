/*
 * Keeps the app's offline data in one SQLite database: synced catalog items with a summary per
 * kind, playback history, resume positions and favorites. Catalog syncs are versioned by a sync
 * token. beginSync makes the token and insertBatch writes rows tagged with it. finishSync then
 * stores the token in library_summary and deletes that kind's other rows, while abandonSync drops
 * the partial rows instead. Every catalog read first looks up the token through activeToken, so
 * readers see only the last finished sync while a new one is being written.
 */
package com.velvilia.player.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType

/**
 * The database name and schema version 8 come from the companion object, and raising the version
 * runs onUpgrade on existing installs.
 */
class LibraryStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Creates the full current schema on a fresh install, while onUpgrade adds the same pieces
     * step by step to older databases.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE library_summary (
                kind TEXT PRIMARY KEY NOT NULL,
                sync_token TEXT NOT NULL,
                total_provider INTEGER NOT NULL,
                total_visible INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The primary key includes sync_token, so rows of the active sync and rows of a sync in
        // progress can hold the same item id side by side.
        db.execSQL(
            """
            CREATE TABLE library_item (
                kind TEXT NOT NULL,
                item_id TEXT NOT NULL,
                name TEXT NOT NULL,
                app_category TEXT NOT NULL,
                quality TEXT,
                image_url TEXT,
                extension TEXT,
                playback_url TEXT,
                provider_item_id TEXT,
                source_id INTEGER,
                backdrop_url TEXT,
                overview TEXT,
                year TEXT,
                rating TEXT,
                genre TEXT,
                current_program TEXT,
                current_description TEXT,
                current_start INTEGER,
                current_end INTEGER,
                next_program TEXT,
                position INTEGER NOT NULL,
                sync_token TEXT NOT NULL,
                PRIMARY KEY(kind, item_id, sync_token)
            )
            """.trimIndent(),
        )
        // Covers the filters and the position ordering used by page and count.
        db.execSQL(
            """
            CREATE INDEX library_filter
            ON library_item(kind, sync_token, quality, app_category, position)
            """.trimIndent(),
        )
        // history_key combines playback type and item id, as built in record.
        db.execSQL(
            """
            CREATE TABLE playback_history (
                history_key TEXT PRIMARY KEY NOT NULL,
                item_id TEXT NOT NULL,
                title TEXT NOT NULL,
                playback_type TEXT NOT NULL,
                extension TEXT,
                playback_url TEXT,
                watched_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Serves recent, which filters by type and orders newest first.
        db.execSQL(
            "CREATE INDEX history_type_time ON playback_history(playback_type, watched_at DESC)",
        )
        db.execSQL(
            """
            CREATE TABLE playback_position (
                position_key TEXT PRIMARY KEY NOT NULL,
                position_ms INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Favorites store only the item id and kind; their details are joined from library_item
        // when read.
        db.execSQL(
            """
            CREATE TABLE favorite_item (
                item_id TEXT PRIMARY KEY NOT NULL,
                kind TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Each step checks only the old version, so an install several versions behind runs every
     * later step in turn. A failing ALTER, such as one adding a column that already exists, is
     * swallowed by runCatching so the remaining steps still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN playback_url TEXT") }
            runCatching { db.execSQL("ALTER TABLE playback_history ADD COLUMN playback_url TEXT") }
        }
        if (oldVersion < 6) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN provider_item_id TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN source_id INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN backdrop_url TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN overview TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN year TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN rating TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN genre TEXT") }
        }
        if (oldVersion < 7) {
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_program TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_description TEXT") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_start INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN current_end INTEGER") }
            runCatching { db.execSQL("ALTER TABLE library_item ADD COLUMN next_program TEXT") }
        }
        if (oldVersion < 8) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS favorite_item (
                    item_id TEXT PRIMARY KEY NOT NULL,
                    kind TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
        // Only an upgrade whose target is exactly version 3 empties the catalog tables, and it
        // returns before the step below.
        if (oldVersion < 3 && newVersion == 3) {
            db.execSQL("DELETE FROM library_item")
            db.execSQL("DELETE FROM library_summary")
            return
        }
        if (oldVersion < 4) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS playback_position (
                    position_key TEXT PRIMARY KEY NOT NULL,
                    position_ms INTEGER NOT NULL,
                    duration_ms INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * Returns null when the kind has never finished a sync, or after clearLibrary.
     */
    fun summary(kind: CatalogKind): LibrarySummary? =
        readableDatabase.query(
            "library_summary",
            arrayOf("total_provider", "total_visible", "updated_at"),
            "kind = ?",
            arrayOf(kind.name),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                LibrarySummary(
                    kind = kind,
                    totalProvider = cursor.getInt(0),
                    totalVisible = cursor.getInt(1),
                    updatedAtEpochMs = cursor.getLong(2),
                )
            }
        }

    /**
     * Only builds a token from the kind name, a hyphen and the current millisecond time; nothing
     * is written to the database until insertBatch.
     */
    fun beginSync(kind: CatalogKind): String =
        "${kind.name}-${System.currentTimeMillis()}"

    fun isActiveToken(kind: CatalogKind, syncToken: String): Boolean =
        activeToken(kind) == syncToken

    /**
     * Writes one page of a sync in a single transaction under a token that is not yet active, so
     * readers keep seeing the previous sync.
     */
    fun insertBatch(
        kind: CatalogKind,
        syncToken: String,
        startPosition: Int,
        items: List<LibraryItem>,
    ) {
        val database = writableDatabase
        database.transaction {
            items.forEachIndexed { index, item ->
                val row = ContentValues().apply {
                    put("kind", kind.name)
                    put("item_id", item.id)
                    put("name", item.name)
                    put("app_category", item.category.name)
                    put("quality", item.quality?.name)
                    put("image_url", item.imageUrl)
                    put("extension", item.extension)
                    put("playback_url", item.playbackUrl)
                    put("provider_item_id", item.providerItemId)
                    put("source_id", item.sourceId)
                    put("backdrop_url", item.backdropUrl)
                    put("overview", item.overview)
                    put("year", item.year)
                    put("rating", item.rating)
                    put("genre", item.genre)
                    put("current_program", item.currentProgram)
                    put("current_description", item.currentDescription)
                    put("current_start", item.currentStart)
                    put("current_end", item.currentEnd)
                    put("next_program", item.nextProgram)
                    // Positions continue across pages: with startPosition 500, a page of 200 items
                    // takes positions 500 to 699, which page later sorts by.
                    put("position", startPosition + index)
                    put("sync_token", syncToken)
                }
                // Replace on the (kind, item_id, sync_token) key means an id repeated within one
                // sync keeps only its latest row and position.
                database.insertWithOnConflict(
                    "library_item",
                    null,
                    row,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    /**
     * Activates a sync: the summary row points at syncToken and gets a new updated_at for
     * freshness checks. Both writes share one transaction, so they take effect together or not at
     * all.
     */
    fun finishSync(
        kind: CatalogKind,
        syncToken: String,
        totalProvider: Int,
        totalVisible: Int,
    ) {
        val database = writableDatabase
        database.transaction {
            val summary = ContentValues().apply {
                put("kind", kind.name)
                put("sync_token", syncToken)
                put("total_provider", totalProvider)
                put("total_visible", totalVisible)
                put("updated_at", System.currentTimeMillis())
            }
            database.insertWithOnConflict(
                "library_summary",
                null,
                summary,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Removes rows of this kind under any other token, including those of the previously
            // active sync.
            database.delete(
                "library_item",
                "kind = ? AND sync_token != ?",
                arrayOf(kind.name, syncToken),
            )
        }
    }

    /**
     * Deletes only rows tagged with the given token; the active sync and its summary stay
     * unchanged.
     */
    fun abandonSync(kind: CatalogKind, syncToken: String) {
        writableDatabase.delete(
            "library_item",
            "kind = ? AND sync_token = ?",
            arrayOf(kind.name, syncToken),
        )
    }

    /**
     * Returns an empty list when the kind has no finished sync. Category ALL adds no category
     * filter. The quality filter applies only to LIVE and is ignored for other kinds.
     */
    fun page(
        kind: CatalogKind,
        category: CuratedCategory,
        quality: StreamQuality?,
        offset: Int,
        limit: Int,
    ): List<LibraryItem> {
        val token = activeToken(kind) ?: return emptyList()
        val clause = buildString {
            append("kind = ? AND sync_token = ?")
            if (category != CuratedCategory.ALL) append(" AND app_category = ?")
            if (kind == CatalogKind.LIVE && quality != null) append(" AND quality = ?")
        }
        // Arguments are added under the same conditions as the clause parts above, so placeholders
        // and values stay in step; change both together.
        val arguments = buildList {
            add(kind.name)
            add(token)
            if (category != CuratedCategory.ALL) add(category.name)
            if (kind == CatalogKind.LIVE && quality != null) add(quality.name)
        }.toTypedArray()
        // The limit string becomes LIMIT limit OFFSET offset. For example, limit 40 with offset 80
        // returns the 81st to 120th matching rows in position order.
        return readableDatabase.query(
            "library_item",
            ITEM_COLUMNS,
            clause,
            arguments,
            null,
            null,
            "position ASC",
            "$limit OFFSET $offset",
        ).use(::readItems)
    }

    /**
     * Counts the rows page would return across all offsets, using the same filter rules, and
     * returns 0 when the kind has no finished sync.
     */
    fun count(
        kind: CatalogKind,
        category: CuratedCategory,
        quality: StreamQuality?,
    ): Int {
        val token = activeToken(kind) ?: return 0
        val clause = buildString {
            append("kind = ? AND sync_token = ?")
            if (category != CuratedCategory.ALL) append(" AND app_category = ?")
            if (kind == CatalogKind.LIVE && quality != null) append(" AND quality = ?")
        }
        val arguments = buildList {
            add(kind.name)
            add(token)
            if (category != CuratedCategory.ALL) add(category.name)
            if (kind == CatalogKind.LIVE && quality != null) add(quality.name)
        }.toTypedArray()
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM library_item WHERE $clause",
            arguments,
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Category names in rows that no longer match a CuratedCategory constant are skipped rather
     * than failing the whole read.
     */
    fun availableCategories(kind: CatalogKind): Set<CuratedCategory> {
        val token = activeToken(kind) ?: return emptySet()
        return readableDatabase.rawQuery(
            """
            SELECT DISTINCT app_category
            FROM library_item
            WHERE kind = ? AND sync_token = ?
            """.trimIndent(),
            arrayOf(kind.name, token),
        ).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    runCatching { CuratedCategory.valueOf(cursor.getString(0)) }
                        .getOrNull()
                        ?.let(::add)
                }
            }
        }
    }

    /**
     * Rows without a quality are excluded in SQL, and unknown quality names are skipped as in
     * availableCategories.
     */
    fun availableQualities(kind: CatalogKind): Set<StreamQuality> {
        val token = activeToken(kind) ?: return emptySet()
        return readableDatabase.rawQuery(
            """
            SELECT DISTINCT quality
            FROM library_item
            WHERE kind = ? AND sync_token = ? AND quality IS NOT NULL
            """.trimIndent(),
            arrayOf(kind.name, token),
        ).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    runCatching { StreamQuality.valueOf(cursor.getString(0)) }
                        .getOrNull()
                        ?.let(::add)
                }
            }
        }
    }

    /**
     * The key joins type and id, so playing the same item again replaces its row and moves it to
     * the top by watched_at. After each insert, only the 60 newest entries across all types are
     * kept.
     */
    fun record(item: PlaybackItem) {
        val database = writableDatabase
        val row = ContentValues().apply {
            put("history_key", "${item.type.name}:${item.id}")
            put("item_id", item.id)
            put("title", item.title)
            put("playback_type", item.type.name)
            put("extension", item.extension)
            put("playback_url", item.uri.toString())
            put("watched_at", System.currentTimeMillis())
        }
        database.insertWithOnConflict(
            "playback_history",
            null,
            row,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        database.execSQL(
            """
            DELETE FROM playback_history
            WHERE history_key NOT IN (
                SELECT history_key FROM playback_history
                ORDER BY watched_at DESC LIMIT 60
            )
            """.trimIndent(),
        )
    }

    /**
     * Returns entries newest first for one playback type, 12 by default. Stored type names must
     * match a PlaybackType constant or valueOf throws.
     */
    fun recent(type: PlaybackType, limit: Int = 12): List<HistoryEntry> =
        readableDatabase.query(
            "playback_history",
            arrayOf("item_id", "title", "playback_type", "extension", "watched_at", "playback_url"),
            "playback_type = ?",
            arrayOf(type.name),
            null,
            null,
            "watched_at DESC",
            limit.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        HistoryEntry(
                            id = cursor.getString(0),
                            title = cursor.getString(1),
                            type = PlaybackType.valueOf(cursor.getString(2)),
                            extension = cursor.stringOrNull(3),
                            watchedAt = cursor.getLong(4),
                            playbackUrl = cursor.stringOrNull(5),
                        ),
                    )
                }
            }
        }

    /**
     * Returns current catalog items for recently played entries, newest first. Entries whose item
     * is absent from the active sync of the matching kind drop out of the inner join, so the
     * result can be shorter than limit.
     */
    fun recentItems(type: PlaybackType, limit: Int = 12): List<LibraryItem> {
        // Episodes map to the SERIES catalog, so an episode's recorded item id is returned only if
        // it appears among the SERIES rows.
        val kind = when (type) {
            PlaybackType.LIVE -> CatalogKind.LIVE
            PlaybackType.MOVIE -> CatalogKind.MOVIES
            PlaybackType.EPISODE -> CatalogKind.SERIES
        }
        val token = activeToken(kind) ?: return emptyList()
        // The selected columns follow ITEM_COLUMNS order because readItems reads them by index.
        return readableDatabase.rawQuery(
            """
            SELECT li.item_id,li.kind,li.name,li.app_category,
                   li.quality,li.image_url,li.extension,li.playback_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM playback_history ph
            INNER JOIN library_item li
                ON li.kind = ? AND li.sync_token = ? AND li.item_id = ph.item_id
            WHERE ph.playback_type = ?
            ORDER BY ph.watched_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(kind.name, token, type.name, limit.toString()),
        ).use(::readItems)
    }

    /**
     * Looks up one item by id within the active sync; returns null when there is no finished sync
     * or the id is absent.
     */
    fun item(kind: CatalogKind, itemId: String): LibraryItem? {
        val token = activeToken(kind) ?: return null
        return readableDatabase.query(
            "library_item",
            ITEM_COLUMNS,
            "kind = ? AND sync_token = ? AND item_id = ?",
            arrayOf(kind.name, token, itemId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> readItems(cursor).firstOrNull() }
    }

    /**
     * Returns favorite movies and series, most recently marked first. Joining library_summary
     * restricts items to each kind's active sync token, so a favorite whose item left the latest
     * sync is omitted while its favorite row stays.
     */
    fun favorites(limit: Int = 18): List<LibraryItem> =
        readableDatabase.rawQuery(
            """
            SELECT li.item_id,li.kind,li.name,li.app_category,
                   li.quality,li.image_url,li.extension,li.playback_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM favorite_item fav
            INNER JOIN library_summary ls ON ls.kind = fav.kind
            INNER JOIN library_item li
                ON li.kind = fav.kind AND li.sync_token = ls.sync_token AND li.item_id = fav.item_id
            WHERE fav.kind IN (?, ?)
            ORDER BY fav.updated_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf("MOVIES", "SERIES", limit.toString()),
        ).use(::readItems)

    /**
     * Matches by item id alone, whatever the kind.
     */
    fun isFavorite(itemId: String): Boolean =
        readableDatabase.query(
            "favorite_item", arrayOf("item_id"), "item_id = ?", arrayOf(itemId), null, null, null, "1",
        ).use { it.moveToFirst() }

    /**
     * Enabling an item that is already a favorite refreshes updated_at, which moves it to the
     * front of favorites.
     */
    fun setFavorite(item: LibraryItem, enabled: Boolean) {
        if (enabled) {
            writableDatabase.insertWithOnConflict(
                "favorite_item",
                null,
                ContentValues().apply {
                    put("item_id", item.id)
                    put("kind", item.kind.name)
                    put("updated_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        } else {
            writableDatabase.delete("favorite_item", "item_id = ?", arrayOf(item.id))
        }
    }

    /**
     * Live items and durations of zero or less store nothing and leave any saved position
     * untouched.
     */
    fun savePosition(item: PlaybackItem, positionMs: Long, durationMs: Long) {
        if (item.isLive || durationMs <= 0) return
        // Do not resume credits/ended files or show a prompt for tiny progress.
        if (positionMs >= durationMs - 60_000 || positionMs < 10_000) {
            // For a one-hour file (3,600,000 ms), a position at or past 3,540,000 ms, or under
            // 10,000 ms, clears the saved row instead of writing it.
            writableDatabase.delete("playback_position", "position_key = ?", arrayOf("${item.type.name}:${item.id}"))
            return
        }
        writableDatabase.insertWithOnConflict(
            "playback_position",
            null,
            ContentValues().apply {
                put("position_key", "${item.type.name}:${item.id}")
                put("position_ms", positionMs)
                put("duration_ms", durationMs)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns 0 when no position is saved, which is also the result after savePosition clears
     * near-start or near-end progress.
     */
    fun position(item: PlaybackItem): Long =
        readableDatabase.query(
            "playback_position",
            arrayOf("position_ms"),
            "position_key = ?",
            arrayOf("${item.type.name}:${item.id}"),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Terms shorter than two characters after trimming return nothing. Only items in each kind's
     * active sync are searched, through the summary join.
     */
    fun search(query: String, limit: Int): List<LibraryItem> {
        val term = query.trim()
        if (term.length < 2) return emptyList()
        // Wildcards in the term are escaped so they match literally. Names that start with the
        // term sort before names that only contain it, then by kind, then by case-insensitive
        // name.
        return readableDatabase.rawQuery(
            """
            SELECT li.item_id, li.kind, li.name, li.app_category,
                   li.quality, li.image_url, li.extension, li.playback_url,
                   li.provider_item_id,li.source_id,li.backdrop_url,li.overview,
                   li.year,li.rating,li.genre,li.current_program,
                   li.current_description,li.current_start,li.current_end,
                   li.next_program
            FROM library_item li
            INNER JOIN library_summary ls
                ON ls.kind = li.kind AND ls.sync_token = li.sync_token
            WHERE li.name LIKE ? ESCAPE '\'
            ORDER BY
                CASE WHEN li.name LIKE ? ESCAPE '\' THEN 0 ELSE 1 END,
                li.kind,
                li.name COLLATE NOCASE
            LIMIT ?
            """.trimIndent(),
            arrayOf("%${term.escapeLike()}%", "${term.escapeLike()}%", limit.toString()),
        ).use(::readItems)
    }

    /**
     * Empties catalog rows, summaries, history and positions in one transaction; favorite_item
     * rows are kept.
     */
    fun clearLibrary() {
        val database = writableDatabase
        database.transaction {
            database.delete("library_item", null, null)
            database.delete("library_summary", null, null)
            database.delete("playback_history", null, null)
            database.delete("playback_position", null, null)
        }
    }

    /**
     * The summary row's token marks which sync's rows are current; null means the kind has no
     * finished sync.
     */
    private fun activeToken(kind: CatalogKind): String? =
        readableDatabase.query(
            "library_summary",
            arrayOf("sync_token"),
            "kind = ?",
            arrayOf(kind.name),
            null,
            null,
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Reads columns by index in ITEM_COLUMNS order. It throws on kind or category names that match
     * no enum constant, and quality becomes null when its column is null.
     */
    private fun readItems(cursor: Cursor): List<LibraryItem> = buildList {
        while (cursor.moveToNext()) {
            add(
                LibraryItem(
                    id = cursor.getString(0),
                    kind = CatalogKind.valueOf(cursor.getString(1)),
                    name = cursor.getString(2),
                    category = CuratedCategory.valueOf(cursor.getString(3)),
                    quality = cursor.stringOrNull(4)?.let(StreamQuality::valueOf),
                    imageUrl = cursor.stringOrNull(5),
                    extension = cursor.stringOrNull(6),
                    playbackUrl = cursor.stringOrNull(7),
                    providerItemId = cursor.stringOrNull(8),
                    sourceId = if (cursor.isNull(9)) null else cursor.getInt(9),
                    backdropUrl = cursor.stringOrNull(10),
                    overview = cursor.stringOrNull(11),
                    year = cursor.stringOrNull(12),
                    rating = cursor.stringOrNull(13),
                    genre = cursor.stringOrNull(14),
                    currentProgram = cursor.stringOrNull(15),
                    currentDescription = cursor.stringOrNull(16),
                    currentStart = if (cursor.isNull(17)) null else cursor.getLong(17),
                    currentEnd = if (cursor.isNull(18)) null else cursor.getLong(18),
                    nextProgram = cursor.stringOrNull(19),
                ),
            )
        }
    }

    /**
     * Commits only if block returns normally. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back every write in the block.
     */
    private inline fun SQLiteDatabase.transaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    private companion object {
        const val DATABASE_NAME = "velvilia_library.db"
        const val DATABASE_VERSION = 8

        /**
         * Column order here is the index order readItems expects, and the raw queries above select
         * the same order.
         */
        val ITEM_COLUMNS = arrayOf(
            "item_id", "kind", "name", "app_category", "quality",
            "image_url", "extension", "playback_url", "provider_item_id", "source_id",
            "backdrop_url", "overview", "year", "rating", "genre",
            "current_program", "current_description", "current_start", "current_end", "next_program",
        )
    }
}

private fun Cursor.stringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

/**
 * The backslash is escaped first so the escapes added for percent and underscore are not doubled.
 * For example, ab_c becomes ab\_c, which with ESCAPE '\' matches a literal underscore.
 */
private fun String.escapeLike(): String = replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
