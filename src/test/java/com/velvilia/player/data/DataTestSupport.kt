package com.velvilia.player.data

import android.content.Context
import com.velvilia.player.host.StubHost
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.RuntimeEnvironment

/**
 * The Robolectric application; the stores in these tests open their files through it.
 */
internal val app: Context get() = RuntimeEnvironment.getApplication()

/** Signs lucia in at the panel stand-in and stores token and provider as the login screen does. */
internal suspend fun LibraryRepository.signIn(): UrbeLoginResponse =
    accountClient.login(app, "lucia", "velvilia2026").also {
        // Mirrors the login screen: panel token and account first, then the provider session from
        // the same reply.
        accountStore.save(it.token, it.account)
        store.save(it.provider.session())
    }

/** A provider account of the provider stand-in. */
internal fun provider(user: String, password: String, server: String = StubHost.provider.baseUrl) =
    ProviderSession(ProviderCredentials(server, user, password), "Active", null, null, null)

/** An address on 127.0.0.1 nothing listens on. */
internal fun closedUrl(): String =
    "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }}/"

/** Catalog rows of a kind under any sync token, visible or not. */
internal fun LibraryStore.rows(kind: CatalogKind): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM library_item WHERE kind = ?", arrayOf(kind.name))
        .use { it.moveToFirst(); it.getInt(0) }

/** Waits (a millisecond at most) until the wall clock passes the current one, so the next write gets a later time. */
internal fun tick() {
    // Timestamps have millisecond resolution, so two writes within the same millisecond would tie
    // when ordered by time.
    val now = System.currentTimeMillis()
    // Spins with yield instead of sleeping; the wait ends as soon as the millisecond changes.
    while (System.currentTimeMillis() == now) Thread.yield()
}
