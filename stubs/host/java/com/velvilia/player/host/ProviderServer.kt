// Stand-in for the user's own IPTV provider: a small Xtream Codes server (player_api.php and the stream paths
// /live|movie|series/{user}/{pass}/{id}.{ext}) on 127.0.0.1, from provider-data.json. Streams are PCM WAV tones made
// here, which the player plays without a decoder; streams listed under broken_streams answer 404 or garbage.
package com.velvilia.player.host

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin

/**
 * Answers Xtream Codes style requests from the fixed catalog in provider-data.json. Unlike a real
 * provider's server, each listed stream that is not in broken_streams gets the same generated 440
 * Hz WAV tone, whatever its id or extension. The tone's length is set per kind by media_seconds
 * and cached per length in wavs. The broken_streams, bulk_vod and bulk_cut entries make it answer
 * 404, send garbage bytes, send thousands of generated movies or cut its JSON short, so that
 * failures can be provoked on purpose.
 */
class ProviderServer {
    private val data = readJson("provider-data.json")
    private val server = httpServer()
    private val wavs = ConcurrentHashMap<Int, ByteArray>()

    /** The server address as a provider hands it out: no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ProviderServer {
        server.createContext("/player_api.php") { ex ->
            try { api(ex) } catch (e: Exception) { e.printStackTrace(); ex.json(500, message("Error interno.")) }
        }
        for (kind in listOf("live", "movie", "series")) server.createContext("/$kind/") { ex -> stream(ex, kind) }
        server.start()
        return this
    }

    private fun account(username: String?, password: String?) = data.getAsJsonArray("accounts").map { it.asJsonObject }
        .firstOrNull { it["username"].asString == username && it["password"].asString == password }

    private fun active(account: JsonObject) = account["status"].asString == "Active"

    private fun objects(key: String) = data.getAsJsonArray(key).map { it.asJsonObject }

    /** Without action: user_info (auth 1, status from the data) and server_info; wrong credentials give auth 0. */
    private fun api(ex: HttpExchange) {
        val query = ex.query()
        val account = account(query["username"], query["password"])
        val action = query["action"]
        if (account == null || action != null && !active(account)) {
            return ex.json(200, JsonObject().apply { add("user_info", JsonObject().apply { addProperty("auth", 0) }) })
        }
        ex.json(200, when (action) {
            null -> JsonObject().apply {
                add("user_info", account.deepCopy().apply { addProperty("auth", 1) })
                add("server_info", data.getAsJsonObject("server_info").deepCopy().apply {
                    addProperty("url", server.address.address.hostAddress)
                    addProperty("port", server.address.port.toString())
                    addProperty("server_protocol", "http")
                    addProperty("timestamp_now", System.currentTimeMillis() / 1000)
                })
            }
            "get_live_categories", "get_vod_categories", "get_series_categories" -> data[action.removePrefix("get_")]
            "get_live_streams" -> data["live_streams"]
            "get_vod_streams" -> account["bulk_vod"]?.let { return bulk(ex, account, it.asInt) } ?: listing("vod_streams", "info")
            "get_series" -> listing("series", "seasons")
            "get_vod_info" -> vodInfo(query["vod_id"])
            "get_series_info" -> seriesInfo(query["series_id"])
            else -> JsonArray()
        })
    }

    private fun listing(key: String, detail: String) =
        JsonArray().apply { objects(key).forEach { add(it.deepCopy().apply { remove(detail) }) } }

    /** Accounts with bulk_vod list that many generated movies (every 100th without a name); bulk_cut ends the reply mid-array. */
    private fun bulk(ex: HttpExchange, account: JsonObject, count: Int) {
        val text = JsonArray().apply {
            repeat(count) { i -> add(JsonObject().apply { addProperty("stream_id", 50_000 + i); addProperty("name", if (i % 100 == 99) "" else "Pelicula $i"); addProperty("category_id", "11") }) }
        }.toString()
        ex.reply(200, "application/json; charset=utf-8", (if (account.has("bulk_cut")) text.take(text.length * 2 / 3) else text).toByteArray())
    }

    private fun vodInfo(id: String?): JsonElement {
        val movie = objects("vod_streams").firstOrNull { it["stream_id"].asString == id } ?: return JsonArray()
        return JsonObject().apply {
            add("info", movie.getAsJsonObject("info").deepCopy().apply { add("name", movie["name"]) })
            add("movie_data", movie.deepCopy().apply { remove("info") })
        }
    }

    private fun seriesInfo(id: String?): JsonElement {
        val series = objects("series").firstOrNull { it["series_id"].asString == id } ?: return JsonArray()
        val seasons = series.getAsJsonArray("seasons").map { it.asJsonObject }
        return JsonObject().apply {
            add("seasons", JsonArray().apply {
                seasons.forEach { season ->
                    add(JsonObject().apply {
                        add("season_number", season["season_number"])
                        add("name", season["name"])
                        addProperty("episode_count", season.getAsJsonArray("episodes").size())
                    })
                }
            })
            add("info", series.deepCopy().apply { remove("seasons") })
            add("episodes", JsonObject().apply {
                seasons.forEach { season ->
                    add(season["season_number"].asString, JsonArray().apply {
                        season.getAsJsonArray("episodes").forEach { add(it.deepCopy().asJsonObject.apply { add("season", season["season_number"]) }) }
                    })
                }
            })
        }
    }

    private fun streamIds(kind: String): List<String> = when (kind) {
        "live" -> objects("live_streams").map { it["stream_id"].asString }
        "movie" -> objects("vod_streams").map { it["stream_id"].asString }
        else -> objects("series").flatMap { it.getAsJsonArray("seasons") }
            .flatMap { it.asJsonObject.getAsJsonArray("episodes") }.map { it.asJsonObject["id"].asString }
    }

    /** /{kind}/{user}/{pass}/{id}.{ext}: the extension may be empty ("…/101."); the content is sniffed by the player. */
    private fun stream(ex: HttpExchange, kind: String) {
        val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val account = account(parts.getOrNull(1), parts.getOrNull(2))
        val id = parts.getOrNull(3)?.substringBeforeLast('.')
        when {
            parts.size != 4 -> ex.reply(404, "text/plain", "Not Found".toByteArray())
            account == null -> ex.reply(401, "text/plain", "Unauthorized".toByteArray())
            !active(account) -> ex.reply(403, "text/plain", "Forbidden".toByteArray())
            data.getAsJsonObject("broken_streams")[id]?.asString == "garbage" ->
                ex.reply(200, "application/octet-stream", ByteArray(20_000) { (it * 31 + 7).toByte() })
            data.getAsJsonObject("broken_streams")[id] != null || id !in streamIds(kind) ->
                ex.reply(404, "text/plain", "Not Found".toByteArray())
            else -> ex.reply(200, "application/octet-stream", wav(data.getAsJsonObject("media_seconds")[kind].asInt))
        }
    }

    /** 16-bit mono PCM WAV at 8 kHz, a 440 Hz tone. */
    private fun wav(seconds: Int): ByteArray = wavs.getOrPut(seconds) {
        val rate = 8000
        val n = rate * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        b.array()
    }
}
