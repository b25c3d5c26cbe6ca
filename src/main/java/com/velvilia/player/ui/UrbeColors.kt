/*
 * Holds a fixed set of Compose Color constants, each written as an ARGB hex value whose top byte
 * is the alpha.
 */
package com.velvilia.player.ui

import androidx.compose.ui.graphics.Color

object UrbeColors {
    val Night = Color(0xFF05070B)
    val DeepNight = Color(0xFF030507)
    val Panel = Color(0xFF0C1119)
    val Raised = Color(0xFF141B24)
    val Mint = Color(0xFF43E6A5)
    val MintDark = Color(0xFF153C31)
    val White = Color(0xFFF7FAFC)
    val Muted = Color(0xFF9AA6B2)
    /**
     * Alpha byte 0x26 is 38 of 255, so this is white at about 15% opacity rather than solid.
     */
    val Stroke = Color(0x26FFFFFF)
    val Warning = Color(0xFFFFC46B)
    val Danger = Color(0xFFFF7878)
}
