/*
 * Defines a fixed set of tabs, each pairing a display label with a Material icon.
 */
package com.velvilia.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and its position in entries, so reordering entries
 * shifts any index or order derived from them.
 */
enum class MobileTab(val label: String, val icon: ImageVector) {
    /**
     * Labels are literal strings rather than resources, so they do not change with the device
     * locale.
     */
    Home("Inicio", Icons.Default.Home),
    Live("TV", Icons.Default.LiveTv),
    Movies("Películas", Icons.Default.Movie),
    Series("Series", Icons.Default.VideoLibrary),
    Search("Buscar", Icons.Default.Search),
    Info("Info", Icons.Default.Info),
}
