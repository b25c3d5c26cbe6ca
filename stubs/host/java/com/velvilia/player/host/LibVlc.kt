// Stand-in for libVLC's native player, which cannot load here (LibVLC.loadLibraries calls System.exit when it fails):
// the real org.videolan.libvlc classes run with their natives replaced. The player opens the media URL over HTTP and
// reads its length from the WAV header, keeps time (on Robolectric's clock), playing state and its audio and
// subtitle tracks, and raises Opening, Playing, Paused, Stopped, EndReached or EncounteredError through the
// listener the app sets. Registered in src/test/resources/robolectric.properties (instrumentedPackages=org.videolan.libvlc).
package com.velvilia.player.host

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

@Implements(LibVLC::class, isInAndroidSdk = false)
class ShadowLibVLC {
    companion object {
        @JvmStatic @Implementation fun loadLibraries() {}
    }
}

@Implements(MediaPlayer::class, isInAndroidSdk = false)
class ShadowVlcMediaPlayer {
    @RealObject private lateinit var player: MediaPlayer
    private val main = Handler(Looper.getMainLooper())
    private var length = -1L
    private var position = 0L
    private var startedAt = 0L
    private var playing = false
    private var audioTrack = -1
    private var spuTrack = -1
    private val end = Runnable {
        position = length
        playing = false
        event(MediaPlayer.Event.EndReached)
    }

    /** No video output here: the surfaces never come up, so the views stay unattached. */
    @Implementation protected fun attachViews(layout: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, texture: Boolean) {}

    @Implementation protected fun nativePlay() {
        if (playing) return
        if (length < 0 || position >= length) {
            event(MediaPlayer.Event.Opening)
            position = 0
            // Only WAV served over HTTP gets a length; other media raise EncounteredError, where
            // libVLC would play them.
            length = wavLength(player.media?.uri.toString())
            if (length <= 0) {
                length = -1
                return event(MediaPlayer.Event.EncounteredError)
            }
            audioTrack = AUDIO[0].id
            event(MediaPlayer.Event.LengthChanged, length)
        }
        startedAt = SystemClock.uptimeMillis()
        playing = true
        main.postDelayed(end, length - position)
        event(MediaPlayer.Event.Playing)
    }

    @Implementation protected fun pause() {
        if (!playing) return
        position = getTime()
        playing = false
        main.removeCallbacks(end)
        event(MediaPlayer.Event.Paused)
    }

    @Implementation protected fun nativeStop() {
        if (length < 0) return
        main.removeCallbacks(end)
        playing = false
        length = -1
        position = 0
        audioTrack = -1
        event(MediaPlayer.Event.Stopped)
    }

    @Implementation protected fun nativeRelease() = main.removeCallbacks(end)

    @Implementation protected fun isPlaying() = playing

    @Implementation protected fun getLength() = length

    @Implementation protected fun getTime(): Long = when {
        length < 0 -> -1
        playing -> minOf(length, position + SystemClock.uptimeMillis() - startedAt)
        else -> position
    }

    @Implementation protected fun nativeSetTime(time: Long, fast: Boolean): Long {
        if (length < 0) return -1
        position = time.coerceIn(0, length)
        if (playing) {
            startedAt = SystemClock.uptimeMillis()
            main.removeCallbacks(end)
            main.postDelayed(end, length - position)
        }
        return position
    }

    @Implementation protected fun nativeGetAudioTracks() = AUDIO.takeIf { length >= 0 }
    @Implementation protected fun nativeGetAudioTrack() = audioTrack
    @Implementation protected fun nativeSetAudioTrack(id: Int) = (length >= 0 && AUDIO.any { it.id == id }).also { if (it) audioTrack = id }
    @Implementation protected fun nativeGetSpuTracks() = SPU.takeIf { length >= 0 }
    @Implementation protected fun nativeGetSpuTrack() = spuTrack
    @Implementation protected fun nativeSetSpuTrack(id: Int) = (id == -1 || SPU.any { it.id == id }).also { if (it) spuTrack = id }

    /** As libVLC does from its threads: VLCObject.dispatchEventFromNative posts the event to the listener's handler. */
    private fun event(type: Int, arg1: Long = 0) {
        DISPATCH.invoke(player, type, arg1, 0L, 0f, null)
    }

    /** The media's length in ms from its WAV header, or -1 when it cannot be opened or is not WAV. */
    private fun wavLength(url: String): Long = runCatching {
        val head = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readNBytes(44) }
        val header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        if (head.size < 44 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") -1L
        else header.getInt(40).toLong() * 1000 / header.getInt(28)
    }.getOrDefault(-1L)

    private companion object {
        val DISPATCH = MediaPlayer::class.java.superclass.getDeclaredMethod(
            "dispatchEventFromNative", Int::class.java, Long::class.java, Long::class.java, Float::class.java, String::class.java,
        ).apply { isAccessible = true }
        val TRACK = MediaPlayer.TrackDescription::class.java.getDeclaredConstructor(Int::class.java, String::class.java)
            .apply { isAccessible = true }
        // The same two audio and two subtitle tracks for every media, unlike libVLC, which lists
        // what the media holds.
        val AUDIO: Array<MediaPlayer.TrackDescription> = arrayOf(TRACK.newInstance(1, "Español"), TRACK.newInstance(2, "Inglés"))
        val SPU: Array<MediaPlayer.TrackDescription> = arrayOf(TRACK.newInstance(3, "Español"), TRACK.newInstance(4, "Inglés"))
    }
}
