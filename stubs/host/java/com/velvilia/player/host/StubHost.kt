// Host side of the stand-ins: starts the panel and provider stand-ins on 127.0.0.1 (free ports), points the app at the
// panel through the "velvilia.api.url" setting and installs the device keystore stand-in. The start and every test
// call StubHost.start() before MainActivity comes up.
package com.velvilia.player.host

import android.os.Looper
import androidx.compose.ui.test.MainTestClock
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object StubHost {
    lateinit var provider: ProviderServer
        private set
    lateinit var panel: PanelServer
        private set

    /** Starts both servers once per JVM (sandbox); sets the panel address and the keystore on every call. */
    @Synchronized
    fun start() {
        if (!::panel.isInitialized) {
            provider = ProviderServer().start()
            panel = PanelServer(provider.baseUrl).start()
        }
        System.setProperty("velvilia.api.url", panel.baseUrl)
        FakeAndroidKeyStore.install()
    }

    /**
     * Drives the paused main looper in 10 ms steps of fake time (and the Compose clock with it, when given, for the
     * screens' delay() loops) and lets every other live looper (ExoPlayer's playback thread) catch up, until cond
     * holds or timeoutMs of real time pass; HTTP loads run in real time.
     */
    fun runUntil(timeoutMs: Long = 15_000, composeClock: MainTestClock? = null, cond: () -> Boolean): Boolean {
        val main = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            main.idleFor(Duration.ofMillis(10))
            composeClock?.advanceTimeBy(10, ignoreFrameDuration = true)
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { shadowOf(it).idle() }
            main.idle()
            if (cond()) return true
            Thread.sleep(1)
        }
        return false
    }
}

internal fun readJson(resource: String): JsonObject =
    StubHost::class.java.getResourceAsStream("/$resource")!!.reader().use { JsonParser.parseReader(it).asJsonObject }

internal fun httpServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
}

internal fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&')
    .filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

internal fun HttpExchange.reply(code: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    // A player that lets go of a stream early closes the connection in the middle of the body.
    try { responseBody.use { it.write(body) } } catch (_: java.io.IOException) { }
}

internal fun HttpExchange.json(code: Int, body: JsonElement) =
    reply(code, "application/json; charset=utf-8", body.toString().toByteArray())

internal fun message(text: String) = JsonObject().apply { addProperty("message", text) }
