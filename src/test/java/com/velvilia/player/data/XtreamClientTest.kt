/*
 * Tests XtreamClient directly against StubHost's provider: authentication and its error messages,
 * server URL normalization, series details and VOD metadata. Each call takes ProviderCredentials
 * built from the provider's base URL, which is only read after StubHost.start in @Before.
 */
package com.velvilia.player.data

import com.velvilia.player.data.XtreamClient.Companion.normalizeServerUrl
import com.velvilia.player.host.StubHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XtreamClient against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private val client = XtreamClient()
    private val server get() = StubHost.provider.baseUrl
    private val lucia get() = ProviderCredentials(server, "urbe_lucia", "LzP4821k")

    @Before fun start() = StubHost.start()

    @Test fun authenticateNeedsAuth1AndAnActiveAccountElseShowsTheProviderMessage() = runBlocking {
        val typed = ProviderCredentials("$server/player_api.php", " urbe_lucia ", "LzP4821k")
        // The API path in the server URL is removed. Only the server URL changes in the returned
        // credentials; the username keeps its spaces.
        assertEquals(ProviderSession(typed.copy(serverUrl = server), "Active", "1830297600", "2", "America/Argentina/Buenos_Aires"),
            client.authenticate(typed))
        // An expired subscription gets its own message.
        assertEquals("Tu suscripción venció.",
            runCatching { client.authenticate(ProviderCredentials(server, "prueba_vencida", "Pv1190zz")) }.exceptionOrNull()?.message)
        // A wrong password is reported with the inactive-account message.
        assertEquals("La cuenta no está activa.",
            runCatching { client.authenticate(lucia.copy(password = "otra")) }.exceptionOrNull()?.message)
    }

    @Test fun normalizeServerUrlAddsTheSchemeAndDropsTheApiPath() {
        val host = server.removePrefix("http://")
        assertEquals("$server/", normalizeServerUrl("  $host/player_api.php?username=a&password=b "))
        // An https scheme is kept, and the m3u path is stripped as well.
        assertEquals("https://$host/", normalizeServerUrl("https://$host/get.php?username=a&type=m3u"))
        // Repeated trailing slashes collapse to one.
        assertEquals("$server/", normalizeServerUrl("$server//"))
        assertEquals("Escribe la dirección del servidor.", runCatching { normalizeServerUrl("  ") }.exceptionOrNull()?.message)
    }

    @Test fun seriesDetailsListSeasonsAndEpisodesInOrder() = runBlocking {
        val details = client.fetchSeriesDetails(lucia, "3001", "Serie")
        assertEquals(listOf("Barrio Norte", "Drama", "2021-03-01", "7.8"), listOf(details.title, details.genre, details.releaseDate, details.rating))
        assertNull(details.backdrop)
        // Seasons and their episodes come back in order.
        assertEquals(listOf("Temporada 1" to listOf("4101", "4102", "4103"), "Temporada 2" to listOf("4111", "4112")),
            details.seasons.map { season -> season.name to season.episodes.map { it.id } })
        assertEquals(SeriesEpisode("4102", "La herencia", 2, 1, "mp4"), details.seasons[0].episodes[1])
        // An unknown series with no episodes throws, rather than returning empty seasons.
        assertEquals("El proveedor no devolvió episodios.",
            runCatching { client.fetchSeriesDetails(lucia, "9999", "Serie") }.exceptionOrNull()?.message)
    }

    @Test fun vodMetadataReadsTheInfoAndFallsBackToTheTitle() = runBlocking {
        val movie = client.fetchVodMetadata(lucia, "2001", "Película")
        assertEquals(listOf("Operación Cóndor", "2021", "00:02:30", "7.2", "Acción, Aventura"),
            listOf(movie.title, movie.year, movie.duration, movie.rating, movie.genre))
        assertEquals("Un piloto retirado vuelve a volar para rescatar a su hermano en la cordillera.", movie.plot)
        // An unknown VOD keeps the given title and leaves every other field null.
        assertEquals(MediaMetadata("Película", null, null, null, null, null, null, null), client.fetchVodMetadata(lucia, "9999", "Película"))
    }
}
