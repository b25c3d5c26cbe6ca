/*
 * Lists three quality levels, each carrying a display label equal to its name.
 */
package com.velvilia.player.data

enum class StreamQuality(val label: String) {
    FHD("FHD"),
    HD("HD"),
    SD("SD")
}
