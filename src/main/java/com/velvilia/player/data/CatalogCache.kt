/*
 * Caches one catalog snapshot per kind in SQLite, using three tables keyed by kind: a summary row
 * with the item total and save time, and ordered category and preview rows. save replaces all rows
 * for one kind inside a transaction. load rebuilds the snapshot in stored order, or returns null
 * when that kind has no summary row. clear empties all three tables.
 */
package com.velvilia.player.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class CatalogCache(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * The list tables key on (kind, id), so ids only need to be unique within one kind.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE catalog_summary (
                kind TEXT PRIMARY KEY NOT NULL,
                total_items INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE catalog_category (
                kind TEXT NOT NULL,
                category_id TEXT NOT NULL,
                name TEXT NOT NULL,
                position INTEGER NOT NULL,
                PRIMARY KEY(kind, category_id)
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE catalog_preview (
                kind TEXT NOT NULL,
                item_id TEXT NOT NULL,
                name TEXT NOT NULL,
                category_id TEXT,
                image_url TEXT,
                extension TEXT,
                position INTEGER NOT NULL,
                PRIMARY KEY(kind, item_id)
            )
            """.trimIndent()
        )
        // These indexes match load's queries, which filter on kind and sort on position.
        db.execSQL("CREATE INDEX category_kind_position ON catalog_category(kind, position)")
        db.execSQL("CREATE INDEX preview_kind_position ON catalog_preview(kind, position)")
    }

    /**
     * Any version change drops every table and recreates the schema, so cached rows are discarded,
     * not migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS catalog_preview")
        db.execSQL("DROP TABLE IF EXISTS catalog_category")
        db.execSQL("DROP TABLE IF EXISTS catalog_summary")
        onCreate(db)
    }

    /**
     * Old category and preview rows for the kind are deleted first, so a snapshot with fewer
     * entries leaves no leftovers. Example: saving MOVIES with categories [A, B] stores A at
     * position 0 and B at position 1.
     */
    fun save(snapshot: CatalogSnapshot, updatedAt: Long = System.currentTimeMillis()) {
        val kind = snapshot.kind.name
        // If any statement throws, the transaction rolls back and the previously cached rows for
        // this kind stay intact.
        writableDatabase.runInTransaction {
            delete("catalog_category", "kind = ?", arrayOf(kind))
            delete("catalog_preview", "kind = ?", arrayOf(kind))
            // The summary key is only kind, so CONFLICT_REPLACE overwrites an earlier row instead
            // of failing on the second save.
            insertWithOnConflict(
                "catalog_summary",
                null,
                ContentValues().apply {
                    put("kind", kind)
                    put("total_items", snapshot.totalItems)
                    put("updated_at", updatedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            snapshot.categories.forEachIndexed { index, category ->
                insert(
                    "catalog_category",
                    null,
                    ContentValues().apply {
                        put("kind", kind)
                        put("category_id", category.id)
                        put("name", category.name)
                        put("position", index)
                    }
                )
            }
            snapshot.preview.forEachIndexed { index, item ->
                insert(
                    "catalog_preview",
                    null,
                    ContentValues().apply {
                        put("kind", kind)
                        put("item_id", item.id)
                        put("name", item.name)
                        put("category_id", item.categoryId)
                        put("image_url", item.imageUrl)
                        put("extension", item.extension)
                        put("position", index)
                    }
                )
            }
        }
    }

    /**
     * load makes three separate queries and returns null only when the summary row is missing;
     * empty category or preview lists still give a result.
     */
    fun load(kind: CatalogKind): CachedCatalog? {
        val kindName = kind.name
        val summary = readableDatabase.query(
            "catalog_summary",
            arrayOf("total_items", "updated_at"),
            "kind = ?",
            arrayOf(kindName),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Indices follow the projection: 0 is total_items and 1 is updated_at. The return
            // above leaves load entirely, and use still closes the cursor.
            cursor.getInt(0) to cursor.getLong(1)
        }
        val categories = readableDatabase.query(
            "catalog_category",
            arrayOf("category_id", "name"),
            "kind = ?",
            arrayOf(kindName),
            null,
            null,
            "position ASC"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(CatalogCategory(id = cursor.getString(0), name = cursor.getString(1)))
                }
            }
        }
        val preview = readableDatabase.query(
            "catalog_preview",
            arrayOf("item_id", "name", "category_id", "image_url", "extension"),
            "kind = ?",
            arrayOf(kindName),
            null,
            null,
            "position ASC"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // id and name are NOT NULL in the schema, while the other three columns are
                    // nullable and go through getStringOrNull.
                    add(
                        CatalogPreview(
                            id = cursor.getString(0),
                            name = cursor.getString(1),
                            categoryId = cursor.getStringOrNull(2),
                            imageUrl = cursor.getStringOrNull(3),
                            extension = cursor.getStringOrNull(4)
                        )
                    )
                }
            }
        }
        // totalItems comes from the summary row, not from the preview size, so it can be larger
        // than the number of preview rows.
        return CachedCatalog(
            snapshot = CatalogSnapshot(
                kind = kind,
                categories = categories,
                totalItems = summary.first,
                preview = preview
            ),
            updatedAt = summary.second
        )
    }

    /**
     * Removes every kind's rows in one transaction; the schema itself remains.
     */
    fun clear() {
        writableDatabase.runInTransaction {
            delete("catalog_preview", null, null)
            delete("catalog_category", null, null)
            delete("catalog_summary", null, null)
        }
    }

    /**
     * The transaction commits only if block returns normally. An exception skips
     * setTransactionSuccessful, so endTransaction rolls back and the exception propagates.
     */
    private inline fun SQLiteDatabase.runInTransaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    private companion object {
        const val DATABASE_NAME = "velvilia_catalog.db"
        /**
         * Raising this number makes onUpgrade wipe the cache on existing installs.
         */
        const val DATABASE_VERSION = 2
    }
}

/**
 * Checks isNull first, so an SQL NULL becomes a Kotlin null.
 */
private fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)
