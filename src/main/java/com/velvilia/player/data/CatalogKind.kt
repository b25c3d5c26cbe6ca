/*
 * Lists three catalog kinds, each with a display label plus category and content action strings.
 */
package com.velvilia.player.data

enum class CatalogKind(
    val label: String,
    internal val categoryAction: String,
    internal val contentAction: String
) {
    LIVE("TV en vivo", "get_live_categories", "get_live_streams"),
    MOVIES("Películas", "get_vod_categories", "get_vod_streams"),
    SERIES("Series", "get_series_categories", "get_series")
}
