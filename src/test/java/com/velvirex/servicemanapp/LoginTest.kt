/*
 * Tests the rider's PIN login flows: a lockout after five wrong PINs that only an OTP unlock
 * lifts, quick unlock with a stored PIN, OTP verification for a device the account does not yet
 * know, resetting a forgotten PIN, and changing the PIN in Settings. Each test gets a fresh stub
 * backend and registers or logs in a rider there. Results are checked on screen, in the backend's
 * user record, and through `RiderAuthRepository` and its shared preferences.
 */
package com.velvirex.servicemanapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.stub.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend

    @Before
    fun backend() {
        backend = pointAppAtBackend()
    }

    private fun typePhone(phone: String) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextInput(phone)

    private fun openLogin(phone: String) {
        launchApp()
        compose.onNodeWithText("Log In").performClick()
        typePhone(phone)
    }

    @Test
    fun wrongPinsLockTheLoginUntilAnUnlockOtp() {
        val rider = registeredRider(backend)
        openLogin(rider.phone!!)
        val attempts = appContext.getSharedPreferences("rider_auth_prefs", 0)
        // Five wrong tries, n = 0 to 4; after each one the stored failure count must reach n + 1
        // before the next try.
        repeat(5) { n ->
            compose.typePin("11111")
            // each refusal is counted before the next try
            compose.waitFor { attempts.getInt("failed_attempts", 0) == n + 1 }
            compose.waitForText("Invalid PIN")
            // The PIN indicator must be back to zero digits before the next try, so new digits
            // start a new PIN.
            compose.waitFor { compose.onAllNodes(hasContentDescription("PIN 0 of 5")).fetchSemanticsNodes().isNotEmpty() }
        }
        // On the sixth try even the PIN that signs in later is refused, because the account is
        // locked.
        compose.typePin("73915")
        compose.waitForText("Too many attempts. Unlock with OTP.")

        compose.onNodeWithText("Unlock").performClick()
        compose.waitForText("Send OTP")
        typePhone(rider.phone!!)
        compose.onNodeWithText("Send OTP").performClick()
        compose.enterShownOtp()
        // The unlock brings the rider back to the login screen, where the phone number is typed
        // again.
        compose.waitForText("Forgot PIN?")
        typePhone(rider.phone!!)
        compose.typePin("73915")
        compose.waitForText("Hello, Test Rider")
        // The repository's stored rider id must be the registered rider's.
        assertEquals(rider.userId, RiderAuthRepository(appContext).riderId)
    }

    @Test
    fun quickUnlockSignsInWithTheStoredPin() {
        val rider = registeredRider(backend)
        // Storing the PIN and phone before launch lets the app sign in without showing the login
        // screen.
        RiderAuthRepository(appContext).apply { saveStoredPin("73915"); saveSavedPhone(rider.phone!!) }
        launchApp()
        compose.waitForText("Hello, Test Rider")
        assertTrue(RiderAuthRepository(appContext).isLoggedIn)
    }

    @Test
    fun aNewDeviceSignsInAfterTheDeviceOtp() {
        // The account trusts only another device id, so this device must be verified first.
        val rider = registeredRider(backend, trustedDevice = "riders-old-phone")
        openLogin(rider.phone!!)
        compose.typePin("73915")
        compose.waitForText("Verify Device")
        compose.enterShownOtp()
        compose.waitForText("Hello, Test Rider")
        val thisDevice = RiderAuthRepository(appContext).getOrCreateDeviceId()
        // This device's id must now be in the backend's device list, checked as text.
        assertTrue(backend.users[rider.userId]!!.getAsJsonArray("devices").toString().contains(thisDevice))
    }

    @Test
    fun forgotPinResetsItWithAnOtp() {
        val rider = registeredRider(backend)
        launchApp()
        compose.onNodeWithText("Log In").performClick()
        compose.onNodeWithText("Forgot PIN?").performClick()
        compose.waitForText("Reset PIN")
        typePhone(rider.phone!!)
        compose.onNodeWithText("Send OTP").performClick()
        compose.enterShownOtp()
        compose.waitForText("New PIN")
        compose.typePin("58291")
        compose.waitForText("Forgot PIN?")
        // The backend's PIN must have changed before the new PIN is used to log in.
        assertEquals("58291", backend.users[rider.userId]!!.get("pin").asString)
        compose.typePin("58291")
        compose.waitForText("Hello, Test Rider")
    }

    @Test
    fun changePinFromSettings() {
        val rider = loggedInRider(backend)
        launchApp()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Settings").performClick()
        // Adding `hasClickAction` picks the clickable node among those showing "Change PIN".
        compose.onNode(hasText("Change PIN") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Current PIN")).performTextInput("73915")
        compose.onNode(hasSetTextAction() and hasText("New PIN")).performTextInput("24680")
        compose.onNode(hasText("Change PIN") and hasClickAction()).performClick()
        compose.waitFor { backend.users[rider.userId]!!.get("pin").asString == "24680" }
        // After the change succeeds, the app returns to the Settings screen.
        compose.waitForText("Support & Help")
    }
}
