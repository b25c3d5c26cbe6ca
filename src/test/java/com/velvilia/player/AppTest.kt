/*
 * Drives the app end to end under Robolectric through MainActivity. It covers sign-in and terms,
 * side navigation, live browsing with filters and paging, search, movie and series details with
 * favorites, reports and resume, focus movement in the related row, kids mode with a parental PIN,
 * and the provider connection screen. Private helpers wrap the Compose test rule: text lookups,
 * clicks through the semantics click action, clearing and typing into text fields, and moving the
 * main clock through StubHost.runUntil so coroutines and playback make progress. Assertions read
 * back from StubHost.panel and the local stores.
 */
package com.velvilia.player

import androidx.activity.compose.setContent
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryStore
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccountStore
import com.velvilia.player.host.StubHost
import com.velvilia.player.ui.MediaDetailsScreen
import com.velvilia.player.ui.ProviderScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV app through MainActivity and App(), against the panel and provider stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The rule launches MainActivity and starts StubHost when it is created, so StubHost is
     * running before any test body.
     */
    @get:Rule val rule = mainActivityRule()

    /**
     * True when at least one semantics node shows the text; with substring set, part of a longer
     * label also matches.
     */
    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves the main clock for up to 10 000 ms until the text disappears, and fails with a message
     * if it is still shown.
     */
    private fun gone(text: String) = check(StubHost.runUntil(10_000, rule.mainClock) { !exists(text) }) { "\"$text\" stayed" }

    /** Clicks through the click action: a card below the fold takes no touch. */
    private fun click(text: String) {
        // Fails with a clear message if the text never appears, rather than indexing into an empty
        // node list.
        rule.awaitText(text)
        // Takes the first clickable node with exactly that text, skipping plain labels that share
        // it.
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Text fields are picked by position among all editable nodes; old content is cleared before
     * typing, so repeated calls replace rather than append.
     */
    private fun field(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].run {
        performTextClearance()
        performTextInput(text)
    }

    /**
     * Picks the single editable node whose text matches the label; onNode fails when zero or
     * several nodes match.
     */
    private fun field(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).run {
        performTextClearance()
        performTextInput(text)
    }

    /**
     * The navigation entry for a destination, found by its label among clickable nodes.
     */
    private fun nav(destination: Destination) = rule.onAllNodes(hasText(destination.label) and hasClickAction())[0]

    private fun go(destination: Destination) = nav(destination).performClick()

    /**
     * Signs in with the working account, accepts the terms dialog and waits for the home row.
     */
    private fun signedIn() {
        rule.signIn("lucia", "velvilia2026")
        click("Aceptar")
        rule.awaitText("Seguir mirando")
    }

    /** Moves fake time so a playing stream advances. */
    private fun play(seconds: Int) {
        var steps = 0
        // The predicate counts its own calls and turns true at seconds × 100. For example,
        // play(15) stops after 1500 checks or at the 120 000 ms limit, whichever comes first.
        StubHost.runUntil(120_000, rule.mainClock) { ++steps >= seconds * 100 }
    }

    /** Back until the player leaves (the first Back only hides its controls). */
    private fun exitPlayer() {
        // At most four Back presses, each followed by up to 2 000 ms of clock for the home label
        // to return; the loop stops as soon as that label is visible.
        repeat(4) {
            if (exists(Destination.Home.label)) return
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            StubHost.runUntil(2_000, rule.mainClock) { exists(Destination.Home.label) }
        }
        // Fails the test if four presses were not enough to leave the player.
        check(exists(Destination.Home.label)) { "the player never closed" }
    }

    /**
     * After sign-in, the saved provider session is wiped and the activity is recreated. Start-up
     * must restore the session from the panel without showing the terms again, and the stored
     * username must be the provider account's.
     */
    @Test fun savedTokenIsRefreshedFromThePanelOnStart() {
        signedIn()
        // Only the provider session is cleared here; the account token stays in its own store.
        ProviderStore(rule.activity).clear()
        rule.activityRule.scenario.recreate()
        rule.awaitText("Seguir mirando")
        assertFalse(exists("Términos y condiciones"))
        assertEquals("urbe_lucia", ProviderStore(rule.activity).load()?.credentials?.username)
    }

    /**
     * Walks the login form through a blank password, wrong credentials, an account without active
     * access and a valid login. It then logs out from Info and signs in again.
     */
    @Test fun signInErrorsTermsOnceAndLogout() {
        rule.awaitText("Completá tus datos")
        field(0, "lucia")
        // A password made only of spaces must hide Ingresar entirely: no node with that text may
        // exist.
        field(1, "   ")
        assertFalse(exists("Ingresar"))
        field(1, "equivocada")
        click("Ingresar")
        rule.awaitText("Usuario o contraseña incorrectos.")
        // A different account gets the no-active-access error instead of the bad-credentials one.
        field(0, "carla")
        field(1, "carla2025")
        click("Ingresar")
        rule.awaitText("La cuenta no tiene acceso activo.")
        field(0, "lucia")
        field(1, "velvilia2026")
        click("Ingresar")
        click("Aceptar")
        rule.awaitText("Seguir mirando")

        go(Destination.Info)
        // Logging out must clear both the account token and the provider session, which the two
        // assertNull checks read back.
        click("Cerrar sesión")
        rule.awaitText("Completá tus datos")
        assertNull(UrbeAccountStore(rule.activity).token())
        assertNull(ProviderStore(rule.activity).load())
        // The second sign-in is not followed by a click on Aceptar, so the terms dialog must not
        // come back after the first acceptance.
        rule.signIn("lucia", "velvilia2026")
        rule.awaitText("Seguir mirando")
        assertFalse(exists("Términos y condiciones"))
    }

    /**
     * Checks the side navigation order, then visits every destination. Along the way it uses live
     * filters, paging, the recent channels row, and search into both a channel and a movie.
     */
    @Test fun navigationLiveBrowserSearchAndRecentChannel() {
        signedIn()
        // Takes each destination's top edge in root coordinates. The list must equal its own
        // sorted, distinct copy, which holds only when entries run top to bottom in enum order
        // with none sharing a row.
        val tops = Destination.entries.map { nav(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted().distinct(), tops)
        rule.awaitText("Tus últimos canales vistos quedan a mano en esta fila.")

        go(Destination.Live)
        rule.awaitText("Página 1 de 1")
        // Waits for the sync message to clear so later clicks act on the loaded list.
        gone("Sincronizando catálogo...")
        click("Deportes")
        rule.awaitText("Deportes Sur")
        // The HD filter must remove Deportes Sur from the Deportes results.
        click("HD")
        gone("Deportes Sur")
        // With a single page, Siguiente leaves the pager at page 1 of 1.
        click("Siguiente")
        assertTrue(exists("Página 1 de 1"))
        // Fútbol Total is the only SPORTS channel in HD, so its queue starts and ends with it.
        click("Fútbol Total")
        rule.awaitText("EN VIVO · CANAL 01")
        exitPlayer()
        // After the player closes, the channel shows under recent channels, and opening it from
        // there plays it again.
        rule.awaitText("Canales recientes")
        click("Fútbol Total")
        rule.awaitText("EN VIVO · CANAL 01")
        exitPlayer()

        go(Destination.Movies)
        rule.awaitText("Operación Cóndor")
        go(Destination.Series)
        rule.awaitText("Barrio Norte")
        go(Destination.Search)
        // Searching part of a name opens a live channel straight into the player, while the movie
        // result below opens its details screen.
        field(0, "Siete")
        click("Canal Siete")
        rule.awaitText("EN VIVO · CANAL 01")
        exitPlayer()
        go(Destination.Search)
        field(0, "Cóndor")
        click("Operación Cóndor")
        rule.awaitText("También te puede gustar")
        go(Destination.Info)
        rule.awaitText("Información de la cuenta")
    }

    @Test fun movieAndSeriesDetailsReachThePanelAndPlay() {
        // Resets StubHost.panel so the favorite and report assertions see only this test's calls.
        StubHost.panel.reset()
        signedIn()
        go(Destination.Movies)
        click("Operación Cóndor")
        click("Favorito")
        rule.awaitText("En favoritos")
        // The panel records the favorite under the signed-in user, keyed by the full catalog id.
        assertEquals(setOf("1:movie:2001"), StubHost.panel.favorites["lucia"])
        click("Reportar")
        click("No reproduce")
        gone("REPORTAR CONTENIDO")
        // single() also fails unless exactly one report reached the panel.
        val (user, report) = StubHost.panel.reports.single()
        assertEquals("lucia", user)
        assertEquals("1:movie:2001", report["id"].asString)
        assertEquals("No reproduce", report["reason"].asString)

        click("Ver")
        rule.awaitText("PELÍCULA")
        // Plays 15 seconds so a saved position exists. After exiting, the details offer a resume
        // label, and Ver desde el inicio starts the movie again.
        play(15)
        exitPlayer()
        rule.awaitText("Continuar", substring = true)
        click("Ver desde el inicio")
        rule.awaitText("PELÍCULA")
        exitPlayer()

        go(Destination.Series)
        click("Barrio Norte")
        click("Temporada 2")
        click("El último verano")
        rule.awaitText("EPISODIO")
        rule.awaitText("El último verano", substring = true)
        exitPlayer()
        // After the episode, the series screen shows El regreso; Home then lists both the series
        // and the movie watched earlier.
        rule.awaitText("El regreso")
        go(Destination.Home)
        rule.awaitText("Barrio Norte")
        assertTrue(exists("Operación Cóndor"))
    }

    /**
     * Seeds 13 movies directly into LibraryStore and shows the first one's details, whose related
     * row starts at Acción 2.
     */
    @Test fun downFromTheButtonsReachesTheFirstRelatedCardAfterItScrolledAway() {
        val movies = (1..13).map { LibraryItem("m$it", CatalogKind.MOVIES, "Acción $it", CuratedCategory.ACTION, null, null, "mp4") }
        LibraryStore(rule.activity).run {
            // The sync is begun, filled with one batch at offset 0, and finished with the item
            // count passed for both count arguments.
            val token = beginSync(CatalogKind.MOVIES)
            insertBatch(CatalogKind.MOVIES, token, 0, movies)
            finishSync(CatalogKind.MOVIES, token, movies.size, movies.size)
        }
        rule.runOnUiThread { rule.activity.setContent { MediaDetailsScreen(movies[0], {}, {}) } }
        rule.awaitText("Acción 2")
        // Each press sends a key down and a key up to the activity, then runs the clock for 200 ms
        // with a predicate that never ends it early.
        fun press(key: Key, times: Int = 1) = repeat(times) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) rule.activity.dispatchKeyEvent(KeyEvent(action, key.nativeKeyCode))
            StubHost.runUntil(200, rule.mainClock) { false }
        }
        // Waits up to 2 000 ms for a node with this text to hold focus, failing with a message
        // otherwise.
        fun focused(text: String) = check(StubHost.runUntil(2_000, rule.mainClock) {
            rule.onAllNodes(hasText(text) and isFocused()).fetchSemanticsNodes().isNotEmpty()
        }) { "\"$text\" never had focus" }
        focused("Ver")
        press(Key.DirectionDown)
        focused("Acción 2")
        // The last card scrolls the first out of the row; up goes to the buttons, down back to the first card.
        press(Key.DirectionRight, 11)
        focused("Acción 13")
        // Confirms the first card has really left the composition before checking the return path.
        check(!exists("Acción 2"))
        press(Key.DirectionUp)
        focused("Ver")
        press(Key.DirectionDown)
        focused("Acción 2")
    }

    // A dialog holding a text field lays itself out forever under Robolectric in windows wider than 320dp
    // (robolectric/robolectric#8460), so this test, the only one typing into dialogs, runs in a narrow window.
    @Config(qualifiers = "+w320dp")
    @Test fun kidsProfileFromInfoAndParentalPin() {
        // Creates a parental PIN from Info and checks the four-number minimum. It then verifies
        // that kids mode limits Home and search, that protected channels need the PIN, and that
        // the PIN can be changed and kids mode turned off.
        signedIn()
        go(Destination.Info)
        click("Administrar")
        field("Crear PIN parental", "12")
        click("Activar")
        rule.awaitText("El PIN debe tener al menos 4 números.")
        field("Crear PIN parental", "1234")
        click("Activar")
        rule.awaitText("Kids activado")

        go(Destination.Home)
        click("Mundo Infantil")
        rule.awaitText("EN VIVO · CANAL 01")
        exitPlayer()
        go(Destination.Search)
        // With kids mode on, a term outside the kids catalog finds nothing, while a kids channel
        // is still found.
        field(0, "Internacional")
        rule.awaitText("No encontramos resultados en la biblioteca local.")
        field(0, "Mundo")
        rule.awaitText("Mundo Infantil")

        go(Destination.Live)
        click("Cine Clásico")
        rule.awaitText("Contenido protegido")
        field("PIN parental", "9999")
        click("Ver")
        rule.awaitText("PIN incorrecto.")
        // A wrong PIN keeps the player closed: no text containing EN VIVO may appear.
        assertFalse(exists("EN VIVO", substring = true))
        field("PIN parental", "1234")
        click("Ver")
        rule.awaitText("EN VIVO · CANAL 01")
        exitPlayer()
        rule.awaitText("TV Vivo")

        go(Destination.Info)
        click("Administrar")
        // Changing the PIN first checks the current PIN, then the new PIN's length, before 5678 is
        // saved.
        field("PIN actual", "0000")
        click("Cambiar PIN")
        field("PIN nuevo", "5678")
        click("Guardar PIN")
        rule.awaitText("PIN actual incorrecto.")
        field("PIN actual", "1234")
        field("PIN nuevo", "56")
        click("Guardar PIN")
        rule.awaitText("El PIN nuevo debe tener al menos 4 números.")
        field("PIN nuevo", "5678")
        click("Guardar PIN")
        rule.awaitText("Cambiar PIN")
        // Desactivar is refused until the new PIN 5678 is typed into the current-PIN field.
        click("Desactivar")
        rule.awaitText("PIN incorrecto.")
        field("PIN actual", "5678")
        click("Desactivar")
        rule.awaitText("Activo por VelviLia")
        go(Destination.Home)
        rule.awaitText("Seguir mirando")
    }

    /**
     * Mounts ProviderScreen on its own. A bad password must leave the callback untouched, a good
     * one must report and save the new session, and disconnecting must report null and clear the
     * store.
     */
    @Test fun providerScreenConnectsAndDisconnects() {
        var changed: ProviderSession? = null
        rule.runOnUiThread { rule.activity.setContent { ProviderScreen { changed = it } } }
        rule.awaitText("Prepará este\ndispositivo.")
        // The server field points at StubHost.provider.baseUrl.
        field("Servidor", StubHost.provider.baseUrl)
        field("Usuario", "urbe_lucia")
        field("Contraseña", "equivocada")
        click("Conectar proveedor")
        rule.awaitText("La cuenta no está activa.")
        assertNull(changed)
        field("Contraseña", "LzP4821k")
        click("Conectar proveedor")
        rule.awaitText("Conexión correcta. El nuevo proveedor ya está activo.")
        assertEquals("urbe_lucia", changed?.credentials?.username)
        // The saved credentials must equal those passed to the callback.
        assertEquals(changed?.credentials, ProviderStore(rule.activity).load()?.credentials)
        rule.awaitText("Usuario: urbe_lucia")
        click("Desconectar")
        rule.awaitText("Proveedor eliminado de este dispositivo.")
        assertNull(changed)
        assertNull(ProviderStore(rule.activity).load())
    }
}
