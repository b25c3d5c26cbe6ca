/*
 * Checks the first launch without a saved token: the welcome text and login form appear, and the
 * second field is set up as a password input.
 */
package com.velvilia.player

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = mainActivityRule()

    @Test fun withoutSavedTokenTheTvLoginShows() {
        rule.awaitText("Todo lo que querés ver", substring = true)
        rule.awaitText("Completá tus datos")
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, rule.passwordFieldVariation())
    }
}
