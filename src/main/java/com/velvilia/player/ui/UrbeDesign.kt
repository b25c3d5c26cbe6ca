/*
 * Supplies shared corner shapes, a full-screen backdrop with a radial gradient tinted by an accent
 * colour, and an artwork box that shows a remote bitmap or a fallback. RemoteArtwork gets its
 * bitmap from ArtworkCache. It looks in the cache first and, on a miss, loads on the IO
 * dispatcher. The lookup runs again whenever url changes.
 */
package com.velvilia.player.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val UrbeCardShape = RoundedCornerShape(16.dp)
val UrbeSmallShape = RoundedCornerShape(11.dp)

@Composable
fun UrbeBackdrop(accent: Color = UrbeColors.Mint, modifier: Modifier = Modifier) {
    // The gradient runs from the accent at 20% alpha in the centre to Night at a radius of 1150
    // px. Past that radius it stays Night.
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = .20f), UrbeColors.Night),
                    radius = 1150f,
                ),
            ),
    )
}

@Composable
fun RemoteArtwork(
    url: String?,
    fallback: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Serve from the cache first; only hit the loader off the main thread on a miss.
    val bitmap by produceState<Bitmap?>(null, url) {
        // produceState keeps its state when the url key changes. Assigning the cache result here
        // replaces any bitmap left from the previous url.
        value = ArtworkCache.get(url)
        // A null or blank url is never loaded, so the fallback stays whenever the cache returns
        // nothing.
        if (value == null && !url.isNullOrBlank()) {
            value = withContext(Dispatchers.IO) { ArtworkCache.load(url) }
        }
    }

    Box(
        modifier
            .clip(UrbeCardShape)
            .background(UrbeColors.Panel),
        contentAlignment = Alignment.Center,
    ) {
        // The local copy lets the delegated state smart-cast to non-null.
        val image = bitmap
        if (image == null) {
            fallback()
        } else {
            Image(
                image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
            // The outline is drawn over the image only, so the fallback gets no border.
            Box(
                Modifier
                    .fillMaxSize()
                    .border(1.dp, UrbeColors.Stroke, UrbeCardShape),
            )
        }
    }
}
