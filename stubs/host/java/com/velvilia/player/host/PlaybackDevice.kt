// Stand-ins for the device's audio output and clock as the app's own ExoPlayer sees them under Robolectric: an
// AudioTrack whose playback head moves with Robolectric's (fake) clock, and media3's SystemClock reading nanoTime from
// that clock too. Registered for every run in src/test/resources/robolectric.properties.
package com.velvilia.player.host

import android.media.AudioTrack
import android.os.SystemClock
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's ShadowAudioTrack reports everything written as already played, so ExoPlayer's audio clock would jump
 * to the end of whatever is buffered. This one paces the playback head by Robolectric's paused SystemClock.
 */
@Implements(AudioTrack::class)
class PacedShadowAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedUs = 0L
    private var lastMs = -1L

    @Implementation override fun play() { super.play(); lastMs = SystemClock.uptimeMillis() }
    @Implementation override fun flush() { super.flush(); playedUs = 0 }
    @Implementation override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && track.playState != AudioTrack.PLAYSTATE_PAUSED) playedUs += (now - lastMs) * 1000
        lastMs = now
        val rate = track.sampleRate.toLong()
        playedUs = min(playedUs, written * 1_000_000 / rate)
        return (playedUs * rate / 1_000_000).toInt()
    }
}

/**
 * media3's Clock.DEFAULT reads elapsedRealtime/uptimeMillis from android.os.SystemClock (Robolectric's fake clock) but
 * nanoTime() from System.nanoTime() (real time); AudioTrackPositionTracker mixes both. Only this class of media3 is
 * instrumented (instrumentedPackages=androidx.media3.common.util.SystemClock).
 */
@Implements(androidx.media3.common.util.SystemClock::class, isInAndroidSdk = false)
class ShadowMedia3SystemClock {
    /**
     * Unlike media3's own SystemClock, which reads System.nanoTime(), this moves only as
     * Robolectric's clock is advanced.
     */
    @Implementation fun nanoTime(): Long = SystemClock.elapsedRealtimeNanos()
}
