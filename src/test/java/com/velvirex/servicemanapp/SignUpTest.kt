/*
 * Walks a new rider through sign-up: phone and OTP, the full name, a PIN, the biometric offer,
 * Verification Pending, and finally cancelling the application. The OTP is read from the screen's
 * "Dev OTP: " text and matched against backend.otps under the "phone|signup" key. Afterwards the
 * test checks both the account the backend created and the session that RiderAuthRepository holds.
 */
package com.velvirex.servicemanapp

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import com.velvirex.servicemanapp.data.RiderAuthRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @get:Rule
    val compose = AppRule()

    @Test
    fun registerNewRiderEndsAtVerificationPending() {
        val backend = pointAppAtBackend()
        // Appends a random six-digit number, giving an eleven-digit phone such as 01811523410.
        // This makes a clash with an existing account unlikely.
        val phone = "01811" + (100000..999999).random()
        launchApp()
        compose.onNodeWithText("Create Account").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextInput(phone)
        compose.onNodeWithText("Send OTP").performClick()
        compose.waitForText("Dev OTP: ")
        // Takes the first Text entry of the first matching node and strips the prefix, leaving
        // only the code.
        val otp = compose.onAllNodesWithText("Dev OTP: ", substring = true).fetchSemanticsNodes()[0]
            .config[SemanticsProperties.Text][0].text.removePrefix("Dev OTP: ")
        assertEquals(backend.otps["$phone|signup"], otp)

        // a wrong code is refused by the stand-in
        val wrong = if (otp == "000000") "111111" else "000000"
        compose.keypad(wrong)
        compose.waitForText("Invalid OTP")
        // Six Deletes clear the wrong code from the keypad before the real one is typed.
        repeat(6) { compose.keypadKey("Delete").performClick() }
        compose.keypad(otp)

        compose.waitForText("Your Profile")
        compose.onNodeWithText("Full name").performTextInput("Rahim Uddin")
        compose.onNodeWithText("Continue").performClick()

        // a weak PIN is refused with PinValidator's message
        compose.waitForText("Set Your PIN")
        // "12345" must be refused. "73915" is accepted and is later read back as the stored PIN.
        compose.keypad("12345")
        compose.keypadKey("Submit").performClick()
        compose.waitForText("Choose a stronger PIN")
        compose.keypad("73915")
        compose.keypadKey("Submit").performClick()

        compose.waitForText("Biometric Login")
        compose.onNodeWithText("Skip for now").performClick()
        compose.waitForText("Verification Pending")

        val account = backend.findByPhone(phone)
        assertEquals("Rahim Uddin", account.get("full_name").asString)
        assertEquals("pending", account.get("status").asString)
        val repo = RiderAuthRepository(appContext)
        assertTrue(repo.isLoggedIn)
        // The rider is logged in but not active, because the backend holds the account as pending.
        assertFalse(repo.isActiveAccount)
        assertEquals(account.get("user_id").asString, repo.riderId)
        assertEquals("73915", repo.storedPin)

        // the pending rider can also finish with Done, or cancel the application: signed out, back at the start
        compose.onNodeWithText("Done").assertExists()
        compose.onNodeWithText("Cancel Application").performClick()
        compose.waitForText("Log In")
        assertFalse(repo.isLoggedIn)
    }
}
