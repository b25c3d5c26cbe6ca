/*
 * Pairs a curated category with an optional stream quality.
 */
package com.velvilia.player.data

data class Classification(
    val category: CuratedCategory,
    val quality: StreamQuality?,
)
