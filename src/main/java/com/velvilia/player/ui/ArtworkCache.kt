package com.velvilia.player.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.URL

/**
 * Artwork decoded once and kept in memory for RemoteArtwork; a failed load is not cached, so it is
 * tried again the next time the image is shown.
 */
object ArtworkCache {
    /**
     * Capacity counts entries, not bytes, since sizeOf is not overridden: at most 120 bitmaps.
     */
    private val memory = LruCache<String, Bitmap>(120)

    fun get(url: String?): Bitmap? = url?.let(memory::get)

    /**
     * Blocking HTTP read; callers run it off the main thread.
     */
    fun load(url: String): Bitmap? = runCatching {
        // use closes the stream even when decoding throws; a null decode result is not cached.
        URL(url).openStream().use(BitmapFactory::decodeStream)
    }.getOrNull()?.also { memory.put(url, it) }
}
