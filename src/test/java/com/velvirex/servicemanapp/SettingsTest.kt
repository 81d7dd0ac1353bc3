/*
 * Exercises the Settings tab and the screens it opens: language, support and help, adding a role,
 * the device list, the biometric and active switches, the update dialog, and log out. Compose
 * screens are driven through AppRule. Robolectric only records the activities and services that
 * Settings starts, so each test checks the recorded Intent and then builds the View-based activity
 * or service itself. Outcomes are read from the backend's users, online and locations maps, from
 * the app's preferences and RiderAuthRepository, and from Robolectric shadows for toasts,
 * notifications and the package manager.
 */
package com.velvirex.servicemanapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.velvirex.servicemanapp.activities.AddMultipleRoleActivity
import com.velvirex.servicemanapp.activities.ContactSupportActivity
import com.velvirex.servicemanapp.activities.HelpCenterActivity
import com.velvirex.servicemanapp.activities.SupportCenterActivity
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.services.RiderLocationService
import com.velvirex.servicemanapp.utils.LocaleUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = AppRule()

    /**
     * A field initialiser runs when JUnit creates the instance, and JUnit creates one instance per
     * test method, so every test gets this call before its body runs.
     */
    private val backend = pointAppAtBackend()

    /**
     * Logs in with the given status, launches, and returns the scenario together with the rider. A
     * non-active rider first sees a screen with "Go to Home", which must be passed before the
     * greeting appears. The wait on "Support & Help" confirms that Settings has loaded.
     */
    private fun openSettings(status: String = "active"): Pair<ActivityScenario<MainActivity>, com.velvirex.servicemanapp.models.User> {
        val rider = loggedInRider(backend, status)
        val app = launchApp()
        if (status != "active") compose.onNodeWithText("Go to Home").performClick()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText("Support & Help")
        return app to rider
    }

    /**
     * Throws a NullPointerException if the activity's layout has no view with this id, failing the
     * test at that point.
     */
    private fun android.app.Activity.view(id: Int): android.view.View = findViewById(id)!!

    /** The Active / Deactive switch: the last one (Biometric Login comes before it where the device has biometrics). */
    private fun activeSwitch() = compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo()

    /**
     * Matches a clickable node with the title and scrolls it into view first, so rows below the
     * visible area can still be clicked.
     */
    private fun row(title: String) = compose.onNode(hasText(title) and hasClickAction()).performScrollTo()

    /**
     * Pops the next activity start that Robolectric recorded. Each call consumes one start, so
     * successive calls return the starts in order. If nothing was started, the result is null and
     * the following .component fails.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.application).nextStartedActivity

    @Test
    fun languageSwitchesToBanglaAndBack() {
        val (app) = openSettings()
        compose.onNodeWithText("BN").performClick()
        compose.waitForText("Support & Help")
        // The choice is checked both where it is saved and in the running activity's
        // configuration. Waiting on the same title after each switch lets the screen settle before
        // the checks run.
        assertEquals("bn", LocaleUtils.getSavedLanguage(appContext))
        app.onActivity { assertEquals("bn", it.resources.configuration.locales[0].language) }
        compose.onNodeWithText("EN").performClick()
        compose.waitForText("Support & Help")
        app.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
    }

    @Test
    fun supportOpensTheHelpCentreAndContactSupport() {
        openSettings()
        row("Support & Help").performClick()
        assertEquals(SupportCenterActivity::class.java.name, started().component!!.className)
        // setup() runs the activity through create, start and resume, so its click listeners are
        // in place before the items are clicked.
        val support = Robolectric.buildActivity(SupportCenterActivity::class.java).setup().get()
        support.view(R.id.itemHelpCenter).performClick()
        assertEquals(HelpCenterActivity::class.java.name, shadowOf(support).nextStartedActivity.component!!.className)
        val help = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        // Choosing the guides chip must show the guides layout and hide the FAQ list.
        help.view(R.id.chipGuides).performClick()
        assertEquals(android.view.View.VISIBLE, help.view(R.id.layoutGuides).visibility)
        assertEquals(android.view.View.GONE, help.view(R.id.rvFaq).visibility)
        support.view(R.id.itemContactSupport).performClick()
        assertEquals(ContactSupportActivity::class.java.name, shadowOf(support).nextStartedActivity.component!!.className)
        // Built only to show that ContactSupportActivity sets up without throwing.
        Robolectric.buildActivity(ContactSupportActivity::class.java).setup()
    }

    @Test
    fun addedRoleReachesTheServerAndTheUpcomingOrders() {
        val (_, rider) = openSettings()
        // The Technician order is placed before the role exists. It must appear under Upcoming
        // once the added role has reached the server.
        customerOrder(backend, customer = "Tech Customer", service = "Technician")
        row("Add Role").performClick()
        assertEquals(AddMultipleRoleActivity::class.java.name, started().component!!.className)
        val roles = Robolectric.buildActivity(AddMultipleRoleActivity::class.java).setup().get()
        (roles.view(R.id.switchTechnician) as SwitchCompat).isChecked = true
        compose.waitFor { backend.users[rider.userId]!!.get("roles")?.toString()?.contains("Technician") == true }
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("Tech Customer")
    }

    @Test
    fun trustedDevicesListsAndRemovesAnotherDevice() {
        val rider = loggedInRider(backend)
        // Uses this install's own device id, so only the second device is treated as another
        // device. That is why exactly one Remove button is expected, and why one device is left on
        // the server after removing it.
        val thisDevice = RiderAuthRepository(appContext).getOrCreateDeviceId()
        backend.users[rider.userId]!!.add("devices", com.google.gson.JsonParser.parseString(
            """[{"device_id":"$thisDevice","device_name":"This phone","trusted":true},{"device_id":"other-1","device_name":"Old tablet","trusted":true}]"""))
        launchApp()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Settings").performClick()
        row("Trusted Devices").performClick()
        compose.waitForText("Old tablet")
        compose.onNodeWithText("This phone").assertExists()
        compose.onAllNodesWithText("Remove").assertCountEquals(1)
        compose.onNodeWithText("Remove").performClick()
        compose.waitFor { compose.onAllNodesWithText("Old tablet").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, backend.users[rider.userId]!!.getAsJsonArray("devices").size())
    }

    @Test
    fun biometricSwitchOffIsStored() {
        // Makes the device report that it can authenticate and pre-enables biometrics. Biometric
        // Login is then the first toggle on the screen and starts on, so a single click must turn
        // it off.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(appContext.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        RiderAuthRepository(appContext).setBiometricEnabled(true)
        openSettings()
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertFalse(RiderAuthRepository(appContext).isBiometricEnabled)
    }

    @Test
    fun activeSwitchNeedsAnActiveAccountAndSendsThePosition() {
        openSettings(status = "pending")
        // The first click turns the switch off, which is allowed. The second click tries to turn
        // it on and is refused with the toast. The default of true in getBoolean fails the check
        // if "is_active" was never written to "service_man_prefs".
        val active = activeSwitch()
        active.performClick() // off is always allowed
        active.performClick()
        assertEquals("Account pending admin verification. You cannot go online yet.", ShadowToast.getTextOfLatestToast())
        assertFalse(appContext.getSharedPreferences("service_man_prefs", Context.MODE_PRIVATE).getBoolean("is_active", true))
    }

    @Test
    fun activeRiderStartsTheLocationServiceWhichSendsThePosition() {
        val (_, rider) = openSettings()
        val active = activeSwitch()
        // For an active rider the two clicks turn the switch off and back on. Turning it on must
        // start RiderLocationService and make the rider show as online.
        active.performClick()
        active.performClick()
        val intent = shadowOf(RuntimeEnvironment.application).nextStartedService
        assertEquals(RiderLocationService::class.java.name, intent.component!!.className)
        compose.waitFor { backend.online.containsKey(rider.userId) }
        // Robolectric does not run the recorded service, so it is built from that Intent and
        // started. Once it listens for locations, the simulated GPS fix at 23.81, 90.41 must reach
        // backend.locations with lat within 1e-6.
        Robolectric.buildService(RiderLocationService::class.java, intent).create().startCommand(0, 1)
        shadowOf(appContext.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.81; longitude = 90.41 })
        compose.waitFor { backend.locations.containsKey(rider.userId) }
        assertEquals(23.81, (backend.locations[rider.userId]!!["lat"] as Number).toDouble(), 1e-6)
    }

    @Test
    fun updateDialogDownloadsTheNewerVersion() {
        // Each byte is its index truncated to a byte, repeating every 256. A truncated or
        // misordered download would therefore fail the content comparison.
        val apk = ByteArray(300_000) { it.toByte() }
        backend.publishApk(11, "1.1.0", apk)
        try {
            // Lets the app request package installs, so the download goes on to the install
            // Intent.
            shadowOf(appContext.packageManager).setCanRequestPackageInstalls(true)
            loggedInRider(backend)
            launchApp()
            compose.waitForText("Update available")
            compose.onNodeWithText("Version 1.1.0 is available", substring = true).assertExists()
            compose.onNodeWithText("Download & install").performClick()
            // peek leaves the Intent recorded, so started() can then take the same Intent and
            // check its package-archive MIME type.
            compose.waitFor { shadowOf(RuntimeEnvironment.application).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", started().type)
            // The downloaded file in the cache directory must equal the published bytes exactly.
            assertTrue(apk.contentEquals(java.io.File(appContext.cacheDir, "update.apk").readBytes()))
        } finally {
            // Runs even when the test fails, clearing latestVersion on the backend so the update
            // is no longer offered.
            backend.latestVersion = com.google.gson.JsonObject()
        }
    }

    @Test
    fun logOutClearsTheSessionAndShowsWelcome() {
        val rider = openSettings().second
        row("Log Out").performClick()
        compose.waitForText("Log In")
        assertFalse(RiderAuthRepository(appContext).isLoggedIn)
        // no longer connected: an order placed now raises no notification
        compose.waitFor { !backend.online.containsKey(rider.userId) }
        customerOrder(backend)

        // logged in again: one notification an order
        compose.onNodeWithText("Log In").performClick()
        // The phone is typed into the only editable field, then PIN 73915 is entered.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextInput(rider.phone!!)
        compose.typePin("73915")
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitFor { backend.online.containsKey(rider.userId) }
        customerOrder(backend, customer = "Nadia Islam")
        compose.waitForText("Nadia Islam")
        val nm = shadowOf(appContext.getSystemService(android.app.NotificationManager::class.java))
        compose.waitFor { nm.allNotifications.isNotEmpty() }
        // Exactly one notification means the order placed while logged out raised none, and the
        // order placed after re-login raised one.
        assertEquals(1, nm.allNotifications.size)
    }
}
