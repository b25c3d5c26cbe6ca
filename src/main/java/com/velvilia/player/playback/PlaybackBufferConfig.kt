/*
 * Maps a profile name to four buffer thresholds in milliseconds, using a case-insensitive match.
 */
package com.velvilia.player.playback

internal data class PlaybackBufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForRebufferMs: Int
) {
    companion object {
        fun from(profile: String): PlaybackBufferConfig {
            // Lowercasing lets "FAST" or "Stable" match. Any other name, such as "turbo", gets 30
            // 000 / 140 000 / 7 000 / 14 000 for min, max, playback and rebuffer.
            return when (profile.lowercase()) {
                "fast" -> PlaybackBufferConfig(
                    minBufferMs = 18_000,
                    maxBufferMs = 75_000,
                    bufferForPlaybackMs = 5_000,
                    bufferForRebufferMs = 9_000
                )
                "stable" -> PlaybackBufferConfig(
                    minBufferMs = 45_000,
                    maxBufferMs = 240_000,
                    bufferForPlaybackMs = 10_000,
                    bufferForRebufferMs = 22_000
                )
                else -> PlaybackBufferConfig(
                    minBufferMs = 30_000,
                    maxBufferMs = 140_000,
                    bufferForPlaybackMs = 7_000,
                    bufferForRebufferMs = 14_000
                )
            }
        }
    }
}
