package com.velvilia.player

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velvilia.player.host.StubHost
import kotlinx.coroutines.test.StandardTestDispatcher

/** MainActivity under Compose's test rule; effects resume on the main thread after withContext(IO), as on a device. */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher()).also { StubHost.start() }

/**
 * Star-projected so these extensions accept the rule that mainActivityRule returns without naming
 * its scenario type.
 */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Moves fake time until a node with this text exists. */
fun AppRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
    // The condition is checked against the rule's mainClock, so waiting advances test time instead
    // of sleeping; found is false once timeoutMs runs out.
    val found = StubHost.runUntil(timeoutMs, mainClock) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
    check(found) { "\"$text\" never showed" }
}

/** Signs in through the login screen. */
fun AppRule.signIn(user: String, password: String) {
    awaitText("Completá tus datos")
    // Relies on the login screen's field order: the first settable text field is the user, the
    // second the password.
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput(user)
    fields[1].performTextInput(password)
    onNodeWithText("Ingresar").performClick()
}

/** The keyboard's input variation for the login's password field (the second text field) once it has focus. */
fun AppRule.passwordFieldVariation(): Int {
    onAllNodes(hasSetTextAction())[1].performClick()
    // Lets focus settle after the click; before that, findFocus may not return the password field.
    waitForIdle()
    val info = EditorInfo()
    // onCreateInputConnection fills info with the field's keyboard settings and has to run on the
    // UI thread.
    runOnUiThread { activity.window.decorView.findFocus().onCreateInputConnection(info) }
    // Keeps only the variation bits and drops the class and flags, so the result compares directly
    // with a TYPE_TEXT_VARIATION constant.
    return info.inputType and InputType.TYPE_MASK_VARIATION
}
