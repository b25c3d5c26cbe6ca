/*
 * Holds two item counts reported together: total provider items and total visible items.
 */
package com.velvilia.player.data

data class StreamSyncResult(
    val totalProviderItems: Int,
    val totalVisibleItems: Int,
)
