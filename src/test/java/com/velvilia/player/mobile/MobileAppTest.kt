/*
 * Drives MainActivity through the phone UI with Compose queries while StubHost serves the panel
 * and provider. Each test signs in, accepts the terms and waits for the greeting, then moves
 * through tabs, details and the player by tapping visible text. It checks the results both on
 * screen and in app or StubHost state: stored tokens, panel favorites and reports, play history,
 * orientation and the keep-screen-on flag. Waits go through StubHost.runUntil, which advances the
 * rule's main clock for up to 20 s.
 */
package com.velvilia.player.mobile

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velvilia.player.awaitText
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccountStore
import com.velvilia.player.host.StubHost
import com.velvilia.player.mainActivityRule
import com.velvilia.player.playback.PlaybackType
import com.velvilia.player.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileAppTest {
    @get:Rule val rule = mainActivityRule()

    @Test fun tabsShowTheirContentChipsFilterAndInfoLogsOut() {
        signedIn()
        // Home shows its three rows once signed in.
        listOf("Seguir mirando", "Canales recientes", "Favoritos").forEach(rule::awaitText)

        tap("TV")
        rule.awaitText("Canal Siete")
        tap("Deportes") // the chip comes before the rows that show a category instead of a program
        await("only sports channels") { count("Deportes Sur") == 1 && count("Canal Siete") == 0 }

        tap("Películas")
        rule.awaitText("Operación Cóndor")
        tap("Comedia")
        await("only comedies") { count("Risas de Barrio") == 1 && count("Operación Cóndor") == 0 }

        tap("Series")
        rule.awaitText("Barrio Norte")

        // A search result opens the phone's movie details.
        tap("Buscar")
        // The first editable field is the search box.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Cóndor")
        rule.awaitText("Operación Cóndor")
        tap("Operación Cóndor")
        rule.awaitText("Reportar")
        back()
        // Back leaves the details and returns to the search results.
        await("back on Buscar") { count("Reportar") == 0 }

        tap("Info")
        rule.awaitText("Información de la cuenta")
        tap("Cerrar sesión")
        rule.awaitText("Completá tus datos")
        assertEquals(null, UrbeAccountStore(rule.activity).token())
        // Logging out clears both the panel token and the provider account.
        assertEquals(null, ProviderStore(rule.activity).load())
    }

    @Test fun movieFavoriteAndReportReachThePanelAndThePlayerTurnsLandscapeWhilePlaying() {
        // Clears earlier favorites and reports so the single-entry checks below hold.
        StubHost.panel.reset()
        signedIn()
        tap("Películas")
        rule.awaitText("Operación Cóndor")
        tap("Operación Cóndor")
        rule.awaitText("Ver")

        tap("Favorito")
        rule.awaitText("En favoritos")
        // The panel stores the favorite under the library id, here "1:movie:2001".
        assertEquals(setOf("1:movie:2001"), StubHost.panel.favorites["lucia"])

        tap("Reportar")
        rule.awaitText("Reportar contenido")
        tap("No reproduce")
        await("report sent, dialog closed") { StubHost.panel.reports.isNotEmpty() && count("Reportar contenido") == 0 }
        // single() also checks that exactly one report was sent.
        val (user, report) = StubHost.panel.reports.single()
        assertEquals("lucia", user)
        assertEquals("1:movie:2001" to "No reproduce", report["id"].asString to report["reason"].asString)

        // Saved so the test can check it is restored after the player closes.
        val orientation = rule.activity.requestedOrientation
        tap("Ver")
        // "Pausar" shows once playback runs; the keep-screen-on flag must be set too.
        await("playing with the screen kept on") { described("Pausar") && screenKeptOn() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        back()
        rule.awaitText("Reportar")
        assertEquals(orientation, rule.activity.requestedOrientation)
        // The flag must be cleared when the player closes.
        assertTrue("screen-on flag left set", !screenKeptOn())

        back()
        tap("Inicio")
        // Once under "Seguir mirando" (it was played) and once under "Favoritos".
        await("movie in both home rows") { count("Operación Cóndor") == 2 }
    }

    @Test fun seasonSwitchPlaysAndRecordsAnEpisodeAndAChannelPlaysFromItsRow() {
        signedIn()
        tap("Series")
        rule.awaitText("Barrio Norte")
        tap("Barrio Norte")
        rule.awaitText("1. El regreso")
        tap("Temporada 2")
        // Only the season 2 episodes remain after the switch.
        await("season 2 episodes") { count("2. El último verano") == 1 && count("1. El regreso") == 0 }

        val orientation = rule.activity.requestedOrientation
        tap("2. El último verano")
        await("player") { described("Volver") && count("Temporada 2") == 0 }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.awaitText("Temporada 2")
        assertEquals(orientation, rule.activity.requestedOrientation)
        val recorded = runBlocking { LibraryRepository(rule.activity).recent(PlaybackType.EPISODE) }.map { it.id }
        // History holds both the episode id and the id of its series.
        assertTrue("history: $recorded", recorded.containsAll(listOf("4112", "1:series:3001")))

        back()
        tap("TV")
        rule.awaitText("Canal Siete")
        tap("Canal Siete")
        await("live player") { described("Volver") && count("Ciudad TV") == 0 }
        rule.onNodeWithContentDescription("Volver").performClick()
        tap("Inicio")
        // Inicio reloads after the player: the channel and the episode's series are there.
        rule.awaitText("Canal Siete")
        rule.awaitText("Barrio Norte")
    }

    /**
     * Signs in, accepts the terms dialog that follows, and waits for the named greeting.
     */
    private fun signedIn() {
        rule.signIn("lucia", "velvilia2026")
        rule.awaitText("Términos y condiciones")
        tap("Aceptar")
        rule.awaitText("Hola, Lucía Fernández")
    }

    /**
     * Throws with the given description when the condition is not met within 20 s of clock time.
     */
    private fun await(what: String, cond: () -> Boolean) =
        check(StubHost.runUntil(20_000, rule.mainClock, cond)) { "$what never happened" }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun described(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Taps the first node with that text, so where a chip and a row share a label the earlier one
     * wins.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Posted to the UI thread so back handling runs as a real press would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON.
     */
    private fun screenKeptOn() =
        rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
}
