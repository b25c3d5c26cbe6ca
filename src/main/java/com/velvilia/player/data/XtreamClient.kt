/*
 * Talks to a provider's player API over HTTP to check an account, build catalog previews, load
 * series and VOD details, and stream a full content list into library items. Every public call
 * first runs the server URL through normalizeServerUrl. Most calls then go through a Retrofit
 * XtreamApi built on the shared OkHttpClient, while streamFilteredCatalog calls that client
 * directly and reads the response array one element at a time. Provider JSON is read leniently:
 * non-object entries and entries without an id are dropped, and blank names get Spanish fallbacks.
 * Failures throw IllegalStateException through error() with Spanish messages.
 */
package com.velvilia.player.data

import com.google.gson.internal.Streams
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class XtreamClient {
    /**
     * Every request uses this client: createApi attaches it to each Retrofit instance, and
     * streamFilteredCatalog calls it directly. The 60 s call timeout in OkHttp also covers reading
     * the response body, including the streamed catalog.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun authenticate(credentials: ProviderCredentials): ProviderSession {
        val baseUrl = normalizeServerUrl(credentials.serverUrl)
        val response = createApi(baseUrl).authenticate(
            username = credentials.username.trim(),
            password = credentials.password
        )
        val userInfo = response.userInfo ?: error("El proveedor no devolvió información de usuario.")
        // A null status fails the case-insensitive comparison, so an account with no status counts
        // as inactive.
        if (userInfo.auth != 1 || !userInfo.status.equals("Active", ignoreCase = true)) {
            error(userInfo.message?.takeIf(String::isNotBlank) ?: "La cuenta no está activa.")
        }
        return ProviderSession(
            credentials = credentials.copy(serverUrl = baseUrl.removeSuffix("/")),
            status = userInfo.status ?: "Active",
            expirationDate = userInfo.expirationDate,
            maxConnections = userInfo.maxConnections,
            serverTimezone = response.serverInfo?.timezone
        )
    }

    /**
     * Makes two requests, categories first and then content. The snapshot's count covers the whole
     * content array, but the preview is built only from its first PREVIEW_LIMIT elements.
     */
    suspend fun fetchCatalog(credentials: ProviderCredentials, kind: CatalogKind): CatalogSnapshot {
        val api = createApi(normalizeServerUrl(credentials.serverUrl))
        val username = credentials.username.trim()
        val password = credentials.password
        val categories = api.catalog(username, password, kind.categoryAction)
            .asArrayOrEmpty()
            .mapNotNull { value ->
                if (!value.isJsonObject) return@mapNotNull null
                val json = value.asJsonObject
                // Categories without an id are dropped, and a missing or blank name becomes "Sin
                // nombre".
                val id = json.string("category_id") ?: return@mapNotNull null
                CatalogCategory(id, json.string("category_name")?.takeIf(String::isNotBlank) ?: "Sin nombre")
            }
        val streams = api.catalog(username, password, kind.contentAction).asArrayOrEmpty()
        // take runs before mapNotNull, so skipped elements shrink the preview: if 5 of the first
        // 36 elements lack an id, the preview holds 31.
        val preview = streams.asSequence().take(PREVIEW_LIMIT).mapNotNull { value ->
            if (!value.isJsonObject) return@mapNotNull null
            val json = value.asJsonObject
            // Series are keyed by series_id and use cover as their image, while every other kind
            // uses stream_id and stream_icon.
            val id = when (kind) {
                CatalogKind.SERIES -> json.string("series_id")
                else -> json.string("stream_id")
            } ?: return@mapNotNull null
            CatalogPreview(
                id = id,
                name = json.string("name")?.takeIf(String::isNotBlank) ?: "Sin título",
                categoryId = json.string("category_id"),
                imageUrl = when (kind) {
                    CatalogKind.SERIES -> json.string("cover")
                    else -> json.string("stream_icon")
                },
                extension = json.string("container_extension")
            )
        }.toList()
        // streams.size() counts every array element, including ones the preview skipped.
        return CatalogSnapshot(kind, categories, streams.size(), preview)
    }

    suspend fun fetchSeriesDetails(
        credentials: ProviderCredentials,
        seriesId: String,
        fallbackTitle: String
    ): SeriesDetails {
        val api = createApi(normalizeServerUrl(credentials.serverUrl))
        val response = api.seriesInfo(
            username = credentials.username.trim(),
            password = credentials.password,
            seriesId = seriesId
        )
        if (!response.isJsonObject) error("El proveedor no devolvió episodios.")
        val root = response.asJsonObject
        // The episodes object is keyed by season number as text, and each value holds that
        // season's episode array.
        val episodesJson = root.getAsJsonObject("episodes") ?: error("La serie no contiene episodios.")
        // Maps season number to display name. Entries whose season_number is not an integer are
        // skipped, and with duplicate numbers toMap keeps the last one.
        val seasonNames = root.getAsJsonArray("seasons")
            ?.mapNotNull { value ->
                if (!value.isJsonObject) return@mapNotNull null
                val json = value.asJsonObject
                val number = json.string("season_number")?.toIntOrNull() ?: return@mapNotNull null
                number to (json.string("name")?.takeIf(String::isNotBlank) ?: "Temporada $number")
            }
            ?.toMap()
            .orEmpty()
        // Non-numeric keys are skipped. Seasons left with no valid episodes are removed. Sorting
        // by the parsed number puts "10" after "2".
        val seasons = episodesJson.entrySet().mapNotNull { (key, value) ->
            val number = key.toIntOrNull() ?: return@mapNotNull null
            val episodes = value.asArrayOrEmpty().mapNotNull { episodeValue ->
                if (!episodeValue.isJsonObject) return@mapNotNull null
                val episode = episodeValue.asJsonObject
                val id = episode.string("id") ?: return@mapNotNull null
                // episode_num is preferred, then episode_number, and 0 if neither parses, which
                // gives the title "Episodio 0".
                val episodeNumber = episode.string("episode_num")?.toIntOrNull()
                    ?: episode.string("episode_number")?.toIntOrNull()
                    ?: 0
                SeriesEpisode(
                    id = id,
                    title = episode.string("title")?.takeIf(String::isNotBlank) ?: "Episodio $episodeNumber",
                    episodeNumber = episodeNumber,
                    seasonNumber = number,
                    extension = episode.string("container_extension")
                )
            }.sortedBy(SeriesEpisode::episodeNumber)
            SeriesSeason(number, seasonNames[number] ?: "Temporada $number", episodes)
        }.filter { it.episodes.isNotEmpty() }.sortedBy(SeriesSeason::number)
        // This is reached both when the episodes object is empty and when every season was
        // filtered out.
        if (seasons.isEmpty()) error("La serie no contiene episodios disponibles.")
        val info = root.getAsJsonObject("info")
        return SeriesDetails(
            seriesId = seriesId,
            title = info?.string("name")?.takeIf(String::isNotBlank) ?: fallbackTitle,
            plot = info?.string("plot")?.takeIf(String::isNotBlank),
            cover = info?.string("cover")?.takeIf(String::isNotBlank),
            backdrop = info?.firstString("backdrop_path"),
            rating = info?.string("rating")?.takeIf(String::isNotBlank),
            releaseDate = info?.string("releaseDate") ?: info?.string("release_date"),
            genre = info?.string("genre")?.takeIf(String::isNotBlank),
            seasons = seasons
        )
    }

    suspend fun fetchVodMetadata(
        credentials: ProviderCredentials,
        vodId: String,
        fallbackTitle: String
    ): MediaMetadata {
        val api = createApi(normalizeServerUrl(credentials.serverUrl))
        val response = api.vodInfo(
            username = credentials.username.trim(),
            password = credentials.password,
            vodId = vodId
        )
        // A response that is not an object does not throw. It yields the fallback title with every
        // other field null.
        if (!response.isJsonObject) return MediaMetadata(fallbackTitle, null, null, null, null, null, null, null)
        val root = response.asJsonObject
        // When there is no info object, the fields are read from the root itself.
        val info = root.getAsJsonObject("info") ?: root
        val movieData = root.getAsJsonObject("movie_data")
        return MediaMetadata(
            title = info.string("name") ?: movieData?.string("name") ?: fallbackTitle,
            plot = info.string("plot")?.takeIf(String::isNotBlank),
            poster = info.string("movie_image") ?: info.string("cover_big") ?: movieData?.string("stream_icon"),
            backdrop = info.firstString("backdrop_path"),
            year = info.string("year") ?: info.string("releasedate")?.take(4),
            duration = info.string("duration"),
            rating = info.string("rating"),
            genre = info.string("genre")
        )
    }

    /**
     * Streams the content list into LibraryItem batches. It returns how many elements were seen
     * and how many became items. onBatch runs synchronously on the calling thread, once for each
     * full batch and once more for any remainder.
     */
    suspend fun streamFilteredCatalog(
        credentials: ProviderCredentials,
        kind: CatalogKind,
        onBatch: (List<LibraryItem>) -> Unit
    ): StreamSyncResult {
        val baseUrl = normalizeServerUrl(credentials.serverUrl)
        val api = createApi(baseUrl)
        val username = credentials.username.trim()
        // Category names only enrich classification; a failure here must not abort the sync.
        val categoryNames = runCatching {
            api.catalog(username, credentials.password, kind.categoryAction)
                .asArrayOrEmpty()
                .mapNotNull { value ->
                    if (!value.isJsonObject) return@mapNotNull null
                    val json = value.asJsonObject
                    val id = json.string("category_id") ?: return@mapNotNull null
                    id to json.string("category_name").orEmpty()
                }
                .toMap()
        }.getOrDefault(emptyMap())

        // The URL is built by hand because the body is read as a stream rather than through
        // Retrofit. baseUrl already ends in "/", so the path segment is appended directly under
        // it, and HttpUrl encodes the query values.
        val url = baseUrl.toHttpUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", credentials.password)
            .addQueryParameter("action", kind.contentAction)
            .build()
        val request = Request.Builder().url(url).get().build()
        var scanned = 0
        var imported = 0
        val batch = ArrayList<LibraryItem>(SYNC_BATCH_SIZE)

        // Hands over a copy so that clearing the buffer does not change the list already
        // delivered.
        fun flush() {
            if (batch.isNotEmpty()) {
                onBatch(batch.toList())
                batch.clear()
            }
        }

        // The content list can be huge, so it is parsed element by element instead of loaded whole.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("El proveedor respondió HTTP ${response.code}.")
            val body = response.body ?: error("El proveedor devolvió una respuesta vacía.")
            JsonReader(InputStreamReader(body.byteStream())).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    error("El proveedor no devolvió un catálogo válido.")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    // Every array element counts as scanned, including ones that are later skipped
                    // for bad shape, a missing id or a blank name.
                    scanned++
                    val value = Streams.parse(reader)
                    // Elements that are not objects have already been counted as scanned but
                    // produce no item.
                    if (!value.isJsonObject) continue
                    val json = value.asJsonObject
                    val id = when (kind) {
                        CatalogKind.SERIES -> json.string("series_id")
                        else -> json.string("stream_id")
                    } ?: continue
                    // Unlike fetchCatalog, an element with a blank or missing name is skipped here
                    // rather than renamed.
                    val name = json.string("name")?.takeIf(String::isNotBlank) ?: continue
                    val categoryId = json.string("category_id")
                    // The category name and the genre are joined with a space, so "Acción" and
                    // "Drama" become "Acción Drama". The result is empty when the category id is
                    // unknown and there is no genre.
                    val classification = LibraryTaxonomy.classify(
                        kind = kind,
                        name = name,
                        providerCategory = listOfNotNull(categoryId?.let(categoryNames::get), json.string("genre"))
                            .joinToString(" ")
                    )
                    batch += LibraryItem(
                        id = id,
                        kind = kind,
                        name = name,
                        category = classification.category,
                        quality = classification.quality,
                        imageUrl = when (kind) {
                            CatalogKind.SERIES -> json.string("cover")
                            else -> json.string("stream_icon")
                        },
                        extension = json.string("container_extension")
                    )
                    // scanned minus imported is the number skipped. With 1000 elements of which 12
                    // have no name, the result is 1000 and 988, delivered as three batches of 250
                    // and a final batch of 238.
                    imported++
                    if (batch.size >= SYNC_BATCH_SIZE) flush()
                }
                reader.endArray()
            }
        }
        // This runs only after the response has closed normally. If reading throws partway,
        // earlier batches have already been delivered but the partial batch in the buffer is not.
        flush()
        return StreamSyncResult(scanned, imported)
    }

    /**
     * A new Retrofit instance is built on every call. Retrofit requires the base URL to end in
     * "/", which normalizeServerUrl guarantees.
     */
    private fun createApi(baseUrl: String): XtreamApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(XtreamApi::class.java)

    companion object {
        // The maximum number of content elements fetchCatalog examines when building a preview.
        private const val PREVIEW_LIMIT = 36
        // The batch size at which streamFilteredCatalog flushes items to onBatch.
        private const val SYNC_BATCH_SIZE = 250

        fun normalizeServerUrl(rawUrl: String): String {
            val withScheme = rawUrl.trim().ifBlank { throw IllegalArgumentException("Escribe la dirección del servidor.") }.let {
                if (it.startsWith("http://", ignoreCase = true) ||
                    it.startsWith("https://", ignoreCase = true)
                ) it else "http://$it"
            }
            return withScheme
                .substringBefore("/player_api.php")
                .substringBefore("/get.php")
                .trimEnd('/') + "/"
        }
    }
}
