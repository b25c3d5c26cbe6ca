package com.velvilia.player.data

/**
 * The provider server's own settings; only its timezone is read.
 */
data class XtreamServerInfo(
    val timezone: String?,
)
