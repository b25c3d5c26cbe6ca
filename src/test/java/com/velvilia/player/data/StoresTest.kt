/*
 * Tests the preference stores under Robolectric: parental controls, terms acceptance, and the
 * encrypted provider and account stores. It also covers CatalogRepository with its CatalogCache,
 * which serves a saved snapshot for 30 minutes, then refetches and falls back to the stale copy
 * when the fetch fails. Most checks build a fresh store instance to prove the state was written,
 * not just held in memory.
 */
package com.velvilia.player.data

import android.content.Context
import com.velvilia.player.data.CatalogKind.LIVE
import com.velvilia.player.data.ViewingProfile.KIDS
import com.velvilia.player.data.ViewingProfile.NORMAL
import com.velvilia.player.host.StubHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Preference stores (plain and encrypted) and the provider catalog cache. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @Before fun start() = StubHost.start()

    /**
     * The message of whatever block throws, or null if it completes.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun parentalControlsNeedThePinToLeaveKidsDisableOrChangeIt() {
        val parental = ParentalControlsStore(app)
        // Defaults: kids mode off, NORMAL profile, no PIN set.
        assertEquals(ParentalState(false, NORMAL, false), parental.state())
        assertEquals("El PIN debe tener al menos 4 números.", failure { parental.enableKids("123") })
        // Enabling returns kids mode on, the KIDS profile and a PIN set.
        assertEquals(ParentalState(true, KIDS, true), parental.enableKids("1234"))
        assertEquals("PIN incorrecto.", failure { parental.switchProfile(NORMAL) })
        assertEquals("PIN incorrecto.", failure { parental.switchProfile(NORMAL, "9999") })
        assertEquals(NORMAL, parental.switchProfile(NORMAL, "1234").activeProfile)
        // Entering KIDS needs no PIN; only leaving it does.
        assertEquals(KIDS, parental.switchProfile(KIDS).activeProfile)
        // A new instance reads the same state back from storage.
        assertTrue(ParentalControlsStore(app).state().kidsMode)
        assertEquals("PIN actual incorrecto.", failure { parental.changePin("0000", "5678") })
        assertEquals("El PIN nuevo debe tener al menos 4 números.", failure { parental.changePin("1234", "56") })
        // From here only "5678" is accepted.
        parental.changePin("1234", "5678")
        assertEquals("PIN incorrecto.", failure { parental.disableKids("1234") })
        assertEquals(ParentalState(false, NORMAL, true), parental.disableKids("5678"))
        // Disabling keeps the PIN; the third field stays true after reloading.
        assertEquals(ParentalState(false, NORMAL, true), ParentalControlsStore(app).state())
    }

    @Test fun termsAreAcceptedPerTrimmedLowerCasedUser() {
        TermsAcceptanceStore(app).accept("  Lucia ")
        val terms = TermsAcceptanceStore(app)
        // Stored as "  Lucia " but matched by "LUCIA", so both sides are trimmed and lower-cased.
        assertTrue(terms.accepted("LUCIA"))
        assertFalse(terms.accepted("martin"))
    }

    @Test fun providerAndAccountAreKeptEncrypted() {
        val session = provider("urbe_lucia", "LzP4821k").copy(expirationDate = "1830297600", maxConnections = "2", serverTimezone = "UTC")
        ProviderStore(app).save(session)
        // The server timezone is not persisted; every other field comes back equal.
        assertEquals(session.copy(serverTimezone = null), ProviderStore(app).load())
        val account = UrbeAccount(1, "lucia", "Lucía Fernández", "Activo", "Premium", "2027-12-31T00:00:00Z", 383, 3, false)
        UrbeAccountStore(app).save("token-4821", account)
        assertEquals("token-4821", UrbeAccountStore(app).token())
        for (file in listOf("velvilia_provider", "velvilia_account")) {
            val raw = app.getSharedPreferences(file, Context.MODE_PRIVATE).all.toString()
            // Neither raw preference file contains the password, user name, token or the word
            // "password" in plain text.
            assertFalse(raw, listOf("LzP4821k", "urbe_lucia", "token-4821", "password").any(raw::contains))
        }
        ProviderStore(app).clear()
        UrbeAccountStore(app).clear()
        assertNull(ProviderStore(app).load())
        assertNull(UrbeAccountStore(app).token())
    }

    @Test fun providerCatalogIsCachedFor30MinutesAndTheStaleCopyServedOnFailure() = runBlocking {
        val repository = CatalogRepository(app)
        val cache = CatalogCache(app)
        assertEquals("Añade un proveedor desde Ajustes.", runCatching { repository.load(LIVE) }.exceptionOrNull()?.message)
        ProviderStore(app).save(provider("urbe_lucia", "LzP4821k"))
        val fetched = repository.load(LIVE)
        assertEquals(CatalogSource.NETWORK, fetched.source)
        assertEquals(11 to 11, fetched.snapshot.totalItems to fetched.snapshot.preview.size)
        assertEquals(listOf("1", "Argentina"), fetched.snapshot.categories.first().let { listOf(it.id, it.name) })
        // A second load within the window returns the same result from the cache.
        assertEquals(fetched.copy(source = CatalogSource.CACHE), repository.load(LIVE))

        val edited = fetched.snapshot.copy(totalItems = 99)
        // A snapshot saved 29 minutes ago is still served, edited total and all.
        cache.save(edited, System.currentTimeMillis() - 29 * 60_000)
        assertEquals(CatalogSource.CACHE to edited, repository.load(LIVE).let { it.source to it.snapshot })
        cache.save(edited, System.currentTimeMillis() - 30 * 60_000)
        // At 30 minutes the cache counts as expired, and the fetch restores the real total of 11.
        val refreshed = repository.load(LIVE)
        assertEquals(CatalogSource.NETWORK to 11, refreshed.source to refreshed.snapshot.totalItems)

        ProviderStore(app).save(provider("urbe_lucia", "LzP4821k", server = closedUrl()))
        // With an unreachable server, a forced refresh returns the last good snapshot and its time
        // as STALE_CACHE.
        assertEquals(CatalogResult(refreshed.snapshot, CatalogSource.STALE_CACHE, refreshed.updatedAt), repository.load(LIVE, forceRefresh = true))
        cache.clear()
        // With no cache and no server, the load throws.
        assertNotNull(runCatching { repository.load(LIVE) }.exceptionOrNull())
    }
}
