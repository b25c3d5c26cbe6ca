package com.velvilia.player.playback

import android.content.ComponentName
import android.content.Context
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.host.StubHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {
    /**
     * StubHost starts while the rule is built, ahead of every rule and test.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher()).also { StubHost.start() }

    /** The app's manifest declares only MainActivity; the screen is hosted in a bare ComponentActivity. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // As the outer rule this runs before the compose rule launches ComponentActivity, which
        // would fail unregistered.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(rule)

    private val repository by lazy { LibraryRepository(rule.activity) }
    /**
     * Compose state: setting it recomposes the content set in show, and the screen's exit callback
     * clears it.
     */
    private var queue by mutableStateOf<PlaybackQueue?>(null)
    /**
     * setContent may be called only once per rule; later shows just swap the queue.
     */
    private var shown = false

    /** Signs in on the panel and keeps the session as the login does; returns the provider login it hands out. */
    private fun signIn(user: String = "lucia", password: String = "velvilia2026"): ProviderCredentials = runBlocking {
        val login = repository.accountClient.login(rule.activity, user, password)
        repository.accountStore.save(login.token, login.account)
        login.provider.session().credentials
    }

    /** The national channels of the panel's live export as the live browser queues them: Ciudad TV, Canal Siete, Señal Regional. */
    private fun nationalChannels(credentials: ProviderCredentials) = runBlocking {
        repository.ensureSynced(CatalogKind.LIVE)
        repository.page(CatalogKind.LIVE, CuratedCategory.NATIONAL, null, 0, 500)
            .mapNotNull { PlaybackItemFactory.fromLibrary(it, credentials) }
    }

    /** Opens the player as the app does: a queue in state, cleared when the screen exits. */
    private fun show(next: PlaybackQueue) {
        // key(it) gives each new queue a fresh PlaybackScreen instead of carrying the previous
        // one's state over.
        if (!shown) rule.setContent { queue?.let { key(it) { PlaybackScreen(it) { queue = null } } } }
        shown = true
        queue = next
    }

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        check(StubHost.runUntil(timeoutMs, rule.mainClock) { shows(text, substring) }) { "\"$text\" never showed" }

    /** A remote key press as the device delivers it: through the activity, so keys the screen lets through reach Back handling. */
    private fun press(key: Key, times: Int = 1) = repeat(times) {
        // Down then up, as a remote sends them; 50 ms then pass so the screen reacts before the
        // next press.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) rule.activity.dispatchKeyEvent(KeyEvent(action, key.nativeKeyCode))
        pass(50)
    }

    /**
     * The condition never holds, so this just advances the clock by ms.
     */
    private fun pass(ms: Long) = StubHost.runUntil(ms, rule.mainClock) { false }

    /** A movie of the panel's VOD export, as the details screen hands it to the player. */
    private fun movie(id: String, credentials: ProviderCredentials) = runBlocking {
        repository.ensureSynced(CatalogKind.MOVIES)
        PlaybackItemFactory.fromLibrary(repository.item(CatalogKind.MOVIES, "1:movie:$id")!!, credentials)!!
    }

    /** The first mm:ss text on screen, once there is one: the timeline's position (or its seek preview). */
    private fun shownSeconds(): Int {
        var text: String? = null
        // The class's own run (a member wins over the stdlib run): waits up to 20 s for a time
        // text to appear.
        run {
            text = rule.onAllNodes(SemanticsMatcher("time") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("""\d\d:\d\d""").matches(it.text) } == true
            }).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text
            text != null
        }
        // "01:05" gives 65.
        return text!!.split(':').let { (m, s) -> m.toInt() * 60 + s.toInt() }
    }

    /** Whether a track panel row is the highlighted one (dark text on white). */
    private fun highlighted(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNode(hasText(text)).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color == PlayerNight
    }

    /** The buffer durations (ms) of the screen's own player, read off the load control behind its video surface. */
    private fun playerBufferMs(): List<Long> {
        // Reads a private field by name; throws if it is missing or null.
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        val views = generateSequence(listOf<View>(rule.activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.ifEmpty { null }
        }.flatten()
        // this$0 is the outer instance of the first callback on the first SurfaceView's holder:
        // the player itself.
        val player = shadowOf(views.filterIsInstance<SurfaceView>().first()).fakeSurfaceHolder.callbacks.first().field("this\$0")
        val control = player.field("internalPlayer").field("loadControl")
        // The load control keeps microseconds: 45_000_000 µs reads as 45_000 ms.
        return listOf("minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs").map { control.field(it) as Long / 1000 }
    }

    private fun run(timeoutMs: Long = 20_000, cond: () -> Boolean) = check(StubHost.runUntil(timeoutMs, rule.mainClock, cond))

    private fun history(id: String) = StubHost.panel.history["lucia"]?.get(id)

    private fun savedMs(item: PlaybackItem) = runBlocking { repository.position(item) }

    @Test fun liveChannelPlaysSwitchesAndRecoversFromBrokenChannel() {
        val channels = nationalChannels(signIn())
        assertEquals(listOf("102", "101", "103"), channels.map { it.id })
        show(PlaybackQueue(channels, 0))
        await("EN VIVO · CANAL 01")
        await("Ⅱ")
        press(Key.DirectionUp)
        await("EN VIVO · CANAL 01")
        press(Key.ChannelDown)
        await("EN VIVO · CANAL 02"); await("Ⅱ")
        press(Key.DirectionDown, 2)
        await("EN VIVO · CANAL 03")
        await("Reconectando...")
        // The error waits out the reconnect attempts, hence the longer timeout.
        await("El servidor no entregó este contenido.", timeoutMs = 60_000)
        await("Pulsá OK para reintentar.")
        press(Key.Enter)
        // OK drops the retry prompt at once, before the reload shows.
        check(!shows("Pulsá OK para reintentar."))
        await("Cargando contenido...")
        press(Key.ChannelUp)
        await("EN VIVO · CANAL 02"); await("Ⅱ")
    }

    @Test fun bufferProfileIsTheSignedInAccounts() {
        show(PlaybackQueue(nationalChannels(signIn("martin", "tele1234")), 0))
        await("Ⅱ")
        // martin's playback_buffer is "stable".
        assertEquals(listOf(45_000L, 240_000L, 10_000L, 22_000L), playerBufferMs())
    }

    @Test fun liveGuideListsNowAndNextMovesAndPlaysTheChosenChannel() {
        val channels = nationalChannels(signIn())
        show(PlaybackQueue(channels, 1))
        await("Ⅱ")
        press(Key.Guide)
        await("GUÍA DE CANALES"); await("Ahora")
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        val (ciudad, siete) = channels
        // Formatted with the default locale and time zone, so the expected text follows the device
        // settings.
        val news = "${hhmm.format(Date(siete.currentStart!!))}  Noticiero Central"
        val sunday = "${hhmm.format(Date(siete.currentEnd!!))}  Mesa de Domingo"
        val morning = "${hhmm.format(Date(ciudad.currentStart!!))}  La Ciudad Despierta"
        for (text in listOf("Ciudad TV", "Señal Regional", news, sunday, morning)) check(shows(text)) { text }
        // Señal Regional has no EPG.
        assertEquals(2, rule.onAllNodes(hasText("Sin información")).fetchSemanticsNodes().size)
        // An hour later Canal Siete's news has ended: its next programme moves into the now column.
        press(Key.DirectionRight)
        await("Dentro de 1 h")
        check(!shows(news) && shows(sunday) && shows(morning))
        assertEquals(3, rule.onAllNodes(hasText("Sin información")).fetchSemanticsNodes().size)
        press(Key.DirectionLeft, 2)
        await("Ahora")
        check(shows(news))
        // Down twice stops at the last channel; Up twice then reaches the first.
        press(Key.DirectionDown, 2)
        press(Key.DirectionUp, 2)
        press(Key.Enter)
        check(!shows("GUÍA DE CANALES"))
        press(Key.DirectionLeft)
        await("EN VIVO · CANAL 01"); await("Ⅱ")
        // Back closes the guide, not the player.
        press(Key.Guide); await("GUÍA DE CANALES")
        press(Key.Back)
        check(!shows("GUÍA DE CANALES"))
        // The player is still open: its exit callback has not cleared the queue.
        check(queue != null)
    }

    @Test fun vodResumesSeeksPreviewsShowsTracksAndBackUnwinds() {
        val item = movie("2003", signIn())
        runBlocking { repository.savePosition(item, 40_000, 150_000) }
        show(PlaybackQueue(listOf(item), 0))
        await("PELÍCULA"); await("Ⅱ")
        // Resumed at the saved 40 s; the range allows for the clock run by the awaits.
        assertTrue(shownSeconds() in 40..42)
        // Controls hide while playing; Left/Right then seek 30 s and bring them back.
        run { !shows("+30") }
        press(Key.DirectionLeft)
        val back = shownSeconds()
        // 30 s back from where playback had got to by now.
        assertTrue(back in 12..20)
        check(shows("+30"))
        press(Key.DirectionRight)
        assertTrue(shownSeconds() in back + 30..back + 31)
        // Up, Up: buttons, then the timeline with a preview that moves 10 s and 60 s without playing it.
        press(Key.DirectionUp, 2)
        val from = shownSeconds()
        press(Key.DirectionRight)
        // Right moves the preview 10 s, Up 60 s more: from + 10 + 60 = from + 70.
        assertEquals(from + 10, shownSeconds())
        press(Key.DirectionUp)
        assertEquals(from + 70, shownSeconds())
        press(Key.DirectionDown)
        press(Key.DirectionLeft)
        pass(2_000)
        // Down undoes the 60 s and Left the 10 s; two seconds later the preview has not moved, so
        // it does not play.
        assertEquals(from, shownSeconds())
        press(Key.DirectionRight)
        press(Key.Enter)
        // Right and Enter play from from + 10; the extra 1–3 s is playback after the seek.
        run { shownSeconds() in from + 11..from + 13 }
        // The WAV has one audio track and no subtitles: the panels list that and apply a choice.
        press(Key.Menu)
        await("Audio 1 ✓")
        press(Key.Enter)
        check(!shows("Audio 1 ✓") && shows("Ⅱ"))
        press(Key.Menu, 2)
        await("Subtítulos"); await("Subtítulos desactivados ✓")
        press(Key.Enter)
        check(!shows("Subtítulos desactivados ✓") && shows("Ⅱ"))
        // Back closes the panel, then the preview, then the controls, and only then leaves.
        press(Key.DirectionUp, 3)
        press(Key.Menu)
        await("Audio 1 ✓")
        press(Key.Back)
        check(!shows("Audio 1 ✓") && shows("+30"))
        val preview = shownSeconds()
        press(Key.Back)
        assertTrue(shownSeconds() < preview - 50)
        press(Key.Back)
        check(!shows("+30") && queue != null)
        press(Key.Back)
        run { queue == null }
    }

    @Test fun progressIsSavedOnExitAndClearedAtTheEnd() {
        val item = movie("2001", signIn())
        runBlocking { repository.savePosition(item, 40_000, 150_000) }
        // Cleared after savePosition, so a history entry below can only come from this playback's
        // exit.
        StubHost.panel.reset()
        // startFromBeginning ignores the 40 s saved above.
        show(PlaybackQueue(listOf(item), 0, startFromBeginning = true))
        await("Ⅱ")
        assertTrue(shownSeconds() in 0..2)
        press(Key.DirectionRight, 2)
        // Two +30 s seeks from about 0 s.
        assertTrue(shownSeconds() in 60..63)
        // The first Back hides the controls, the second leaves the player.
        press(Key.Back, 2)
        run { queue == null }
        run { history(item.id) != null }
        assertTrue(savedMs(item) in 60_000..63_000)
        assertTrue(history(item.id)!!["position_seconds"].asInt in 60..63)
        assertFalse(history(item.id)!!["completed"].asBoolean)
        // The next start resumes there; played to the end, the position is dropped and the panel hears it was completed.
        show(PlaybackQueue(listOf(item), 0))
        await("Ⅱ")
        assertTrue(shownSeconds() in 60..63)
        // Three +30 s seeks from about 60 s reach the end; the panel then holds position_seconds
        // 150.
        press(Key.DirectionRight, 3)
        run { history(item.id)!!["completed"].asBoolean }
        // Zero: the saved position is dropped once played to the end.
        assertEquals(0L, savedMs(item))
        assertEquals(150, history(item.id)!!["position_seconds"].asInt)
    }

    @Test fun brokenMovieRetriesThenShowsTheErrorWithoutTracks() {
        show(PlaybackQueue(listOf(movie("2099", signIn())), 0))
        await("Reconectando...")
        await("Este formato no se puede reproducir.", timeoutMs = 60_000)
        await("Pulsá OK para reintentar.")
        press(Key.Menu)
        // The track panel still opens on an error, with nothing to list.
        await("Sin pistas disponibles")
    }

    @Test fun mkvMoviePlaysInVlcSeeksSwitchesTracksAndSavesOnExit() {
        val item = movie("2002", signIn())
        StubHost.panel.reset()
        show(PlaybackQueue(listOf(item), 0))
        // The MKV goes to the libVLC player, labelled VLC.
        await("PELÍCULA · VLC"); await("Ⅱ")
        // The buttons hold the focus: Right, Enter is +30.
        press(Key.DirectionRight)
        press(Key.Enter)
        assertTrue(shownSeconds() in 30..32)
        press(Key.DirectionRight)
        press(Key.Enter)
        await("Inglés")
        // The first audio track starts selected.
        assertTrue(highlighted("Español"))
        press(Key.DirectionDown)
        press(Key.Enter)
        check(!shows("Inglés"))
        // Enter reopens the panel: focus is back on its button.
        press(Key.Enter)
        await("Inglés")
        assertTrue(highlighted("Inglés"))
        press(Key.Back)
        press(Key.DirectionRight)
        press(Key.Enter)
        await("Subtítulos desactivados")
        assertTrue(highlighted("Subtítulos desactivados"))
        press(Key.DirectionDown)
        // Picks Español; the next Enter reopens the subtitle panel.
        press(Key.Enter)
        press(Key.Enter)
        await("Subtítulos desactivados")
        assertTrue(highlighted("Español"))
        press(Key.Back)
        val at = shownSeconds()
        press(Key.Back, 2)
        run { queue == null }
        run { history(item.id) != null }
        assertTrue(savedMs(item) / 1000 in at..at + 2)
        assertTrue(history(item.id)!!["position_seconds"].asInt in at..at + 2)
        // Reopened, it resumes there; when the app drops the screen without Back, its disposal saves the progress.
        show(PlaybackQueue(listOf(item), 0))
        run { shownSeconds() in at..at + 3 }
        press(Key.DirectionRight)
        press(Key.Enter)
        assertTrue(shownSeconds() in at + 30..at + 34)
        // Drops the screen without Back, so only its disposal can save the position.
        queue = null
        run { savedMs(item) / 1000 in at + 30..at + 35 }
    }
}
