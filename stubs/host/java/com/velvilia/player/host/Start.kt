// The start: runs MainActivity in its host, Robolectric, against the stand-ins StubHost starts, prints the texts on
// the screen and writes a PNG of it to the build folder (target/start-tv.png, target/mobile/start-mobile.png).
// With -Dstart.user=… -Dstart.password=… it also signs in through the login screen and writes …-signed-in.png, then
// accepts the terms and writes …-home.png.
//   mvn test -Dtest=Start            (TV)
//   mvn test -Pmobile -Dtest=Start   (phone)
package com.velvilia.player.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velvilia.player.BuildConfig
import com.velvilia.player.MainActivity
import java.io.File
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        StubHost.start()
        // A TV screen for the TV flavor, a phone in portrait for the phone flavor.
        RuntimeEnvironment.setQualifiers(if (BuildConfig.IS_MOBILE) "w411dp-h891dp-port" else "w960dp-h540dp-land-television")
    }

    /** Effects resume on the test (main) thread after withContext(IO), as on a device, not on the IO thread. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test fun start() {
        val name = "start-${BuildConfig.FLAVOR}"
        settle { false }
        show(name)
        val user = System.getProperty("start.user") ?: return
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(System.getProperty("start.password").orEmpty())
        rule.onNodeWithText("Ingresar").performClick()
        settle { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size < 2 }
        settle { false }
        show("$name-signed-in")
        // The first sign-in of an account asks for the terms; accepting them opens the app's home.
        if (rule.onAllNodes(hasText("Aceptar")).fetchSemanticsNodes().isEmpty()) return
        rule.onNodeWithText("Aceptar").performClick()
        settle { false }
        show("$name-home")
    }

    /**
     * Up to 5 s of fake time (Robolectric's and Compose's) in 100 ms steps, giving background loads real time to
     * answer, or until done().
     */
    private fun settle(done: () -> Boolean) {
        repeat(50) {
            rule.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(40)
        }
        rule.waitForIdle()
    }

    private fun show(name: String) {
        println("=== $name: texts on screen")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(buildDir(), "$name.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== $name: ${view.width}x${view.height} written to $out")
    }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { SemanticsProperties.Password !in config })
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach(::printTexts)
    }

    /** The build folder of this run: where Robolectric's test_config.properties says the resources were built. */
    private fun buildDir(): File = Properties().apply {
        ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use(::load)
    }.getProperty("android_resource_apk").let { File(it).absoluteFile.parentFile }
}
