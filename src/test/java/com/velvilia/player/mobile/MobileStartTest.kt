/*
 * Starts MainActivity with no saved token and checks that the phone login shows, with its password
 * field masking what is typed.
 */
package com.velvilia.player.mobile

import android.text.InputType
import com.velvilia.player.awaitText
import com.velvilia.player.mainActivityRule
import com.velvilia.player.passwordFieldVariation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileStartTest {
    @get:Rule val rule = mainActivityRule()

    @Test fun withoutSavedTokenThePhoneLoginShows() {
        rule.awaitText("Ingresá a tu cuenta")
        rule.awaitText("Completá tus datos")
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, rule.passwordFieldVariation())
    }
}
