package com.velvilia.player.data

import android.database.Cursor

private fun Cursor.stringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

/**
 * Backslash is escaped first so the escapes added for % and _ are not doubled.
 */
private fun String.escapeLike(): String = replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
