/*
 * Lists the sections of the TV sidebar, each with the Spanish label and the icon it shows.
 */
package com.velvilia.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the order MainActivity draws the sidebar, and Home is both the starting
 * section and the default return section.
 */
enum class Destination(val label: String, val icon: ImageVector) {
    Home("Inicio", Icons.Default.Home),
    Live("TV en vivo", Icons.Default.LiveTv),
    Movies("Películas", Icons.Default.Movie),
    Series("Series", Icons.Default.VideoLibrary),
    Search("Buscar", Icons.Default.Search),
    Info("Info", Icons.Default.Info),
}
