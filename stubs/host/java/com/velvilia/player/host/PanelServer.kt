// Stand-in for the VelviLia panel service, the app's own back end (data/UrbeApi): sign-in, session, the curated live
// and VOD exports, favorites, viewing history and reports, served on 127.0.0.1 from panel-data.json. Artwork named in
// the data ("art/…") is drawn here; movie playback URLs point at the provider stand-in given to the constructor.
package com.velvilia.player.host

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class PanelServer(private val providerUrl: String) {
    private val data = readJson("panel-data.json")
    private val accounts = data.getAsJsonArray("accounts").map { it.asJsonObject }
    private val items = data.getAsJsonObject("vod").getAsJsonArray("items").map { it.asJsonObject }
    private val server = httpServer()
    private val tokens = ConcurrentHashMap<String, String>()

    /** Kept while the server runs, by username: favorite item ids, last history request per item id, reports. */
    val favorites = ConcurrentHashMap<String, MutableSet<String>>()
    val history = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    val reports = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): PanelServer {
        server.createContext("/api/app/") { ex ->
            try { handle(ex) } catch (e: Exception) { e.printStackTrace(); ex.json(500, message("Error interno.")) }
        }
        server.createContext("/art/") { ex -> ex.reply(200, "image/png", art(ex.requestURI.path)) }
        server.start()
        return this
    }

    private fun handle(ex: HttpExchange) {
        val call = "${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/app/")}"
        val body = if (ex.requestMethod == "POST") JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject else null
        if (call == "POST login") return login(ex, body!!)
        val username = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }
            ?.let { tokens[it.removePrefix("Bearer ")] }
            ?: return ex.json(401, message("La sesión venció. Ingresá de nuevo."))
        val account = accounts.first { it["username"].asString == username }
        val itemId = ex.query()["id"] ?: body?.get("id")?.asString ?: body?.get("item_id")?.asString
        val item = items.firstOrNull { it["id"].asString == itemId }
        when (call) {
            "GET session" -> ex.json(200, JsonObject().apply {
                add("account", accountJson(account))
                add("provider", providerJson(account))
            })
            "GET live-catalog" -> ex.json(200, liveExport(account))
            "GET vod/catalog" -> when (val kind = ex.query()["kind"]) {
                "movie", "series" -> ex.json(200, JsonObject().apply {
                    addProperty("schema_version", 1)
                    addProperty("version", data.getAsJsonObject("vod")["version"].asString)
                    addProperty("kind", kind)
                    add("items", JsonArray().apply {
                        items.filter { it["kind"].asString == kind }.forEach { add(itemJson(it, account)) }
                    })
                })
                else -> ex.json(400, message("Tipo de catálogo desconocido."))
            }
            "GET vod/item", "POST vod/favorite", "POST vod/history", "POST vod/report" -> when {
                item == null -> ex.json(404, message("El contenido no existe."))
                call == "GET vod/item" -> ex.json(200, itemJson(item, account))
                call == "POST vod/favorite" -> {
                    val set = favorites.getOrPut(username) { ConcurrentHashMap.newKeySet() }
                    if (body!!["enabled"].asBoolean) set += itemId!! else set -= itemId!!
                    ex.json(200, ok().apply { addProperty("favorite", itemId in set) })
                }
                call == "POST vod/history" -> {
                    history.getOrPut(username) { ConcurrentHashMap() }[itemId!!] = body!!
                    ex.json(200, ok())
                }
                else -> {
                    reports += username to body!!
                    ex.json(200, ok())
                }
            }
            else -> ex.json(404, message("Ruta desconocida."))
        }
    }

    /** A wrong username or password gets 401; an account whose status is not "Activo" may not sign in (403). */
    private fun login(ex: HttpExchange, body: JsonObject) {
        val account = accounts.firstOrNull { it["username"].asString == body["username"]?.asString }
        if (account == null || account["password"].asString != body["password"]?.asString) {
            return ex.json(401, message("Usuario o contraseña incorrectos."))
        }
        if (account["status"].asString != "Activo") {
            return ex.json(403, message("Tu plan no está activo (${account["status"].asString}). Renová para seguir viendo."))
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account["username"].asString
        ex.json(200, JsonObject().apply {
            addProperty("token", token)
            add("account", accountJson(account))
            add("provider", providerJson(account))
        })
    }

    /** Forgets favorites, history and reports (tokens stay valid). */
    fun reset() {
        favorites.clear(); history.clear(); reports.clear()
    }

    private fun ok() = JsonObject().apply { addProperty("ok", true) }

    private fun accountJson(account: JsonObject) = account.deepCopy().apply { remove("password"); remove("provider") }

    private fun providerJson(account: JsonObject) =
        account.getAsJsonObject("provider").deepCopy().apply { addProperty("server_url", providerUrl) }

    /** EPG now/next start at the current half hour, so the guide is always on air. A channel plays from the provider account. */
    private fun liveExport(account: JsonObject) = data.getAsJsonObject("live").deepCopy().apply {
        val provider = account.getAsJsonObject("provider")
        getAsJsonArray("channels").map { it.asJsonObject }.forEach { channel ->
            resolve(channel, "logo")
            channel.addProperty("playback_url", "$providerUrl/live/${provider["username"].asString}/${provider["password"].asString}/" +
                "${channel["id"].asString}.ts")
            var start = System.currentTimeMillis() / 1_800_000 * 1_800_000
            channel.remove("epg")?.asJsonArray?.map { it.asJsonObject }?.zip(listOf("epg_current", "epg_next"))?.forEach { (program, key) ->
                val end = start + program.remove("minutes").asLong * 60_000
                channel.add(key, program.apply { addProperty("start_at", start); addProperty("end_at", end) })
                start = end
            }
        }
    }

    /** A movie plays from the provider account of the signed-in panel account. */
    private fun itemJson(item: JsonObject, account: JsonObject) = item.deepCopy().apply {
        resolve(this, "poster_url")
        resolve(this, "backdrop_url")
        addProperty("favorite", favorites[account["username"].asString]?.contains(item["id"].asString) == true)
        if (item["kind"].asString == "movie") {
            val provider = account.getAsJsonObject("provider")
            val extension = item["extension"].takeUnless { it.isJsonNull }?.asString.orEmpty()
            addProperty("playback_url", "$providerUrl/movie/${provider["username"].asString}/${provider["password"].asString}/" +
                "${item["provider_item_id"].asString}.$extension")
        }
    }

    private fun resolve(json: JsonObject, key: String) {
        json[key]?.takeUnless { it.isJsonNull }?.let { json.addProperty(key, baseUrl + it.asString) }
    }

    /** A poster (2:3), backdrop (16:9) or logo (square): a gradient whose colour follows the name. */
    private fun art(path: String): ByteArray {
        val name = path.substringAfterLast('/')
        val (w, h) = when {
            name.startsWith("logo") -> 160 to 160
            name.startsWith("backdrop") -> 640 to 360
            else -> 240 to 360
        }
        val hue = (name.hashCode() and 0xffff) / 65535f
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) {
            val rgb = Color.HSBtoRGB(hue, 0.6f, 0.85f - 0.6f * y / h)
            for (x in 0 until w) image.setRGB(x, y, rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
