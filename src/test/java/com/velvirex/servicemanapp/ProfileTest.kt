/*
 * Drives the rider's profile screen through the Compose UI and checks each change against the JSON
 * kept in backend.users under the rider's id. Most tests log a rider in with loggedInRider, launch
 * the app, and open the profile by tapping the "Hello, Test Rider" greeting. Each test then
 * compares what the screen shows with what the server stored. The tests cover name and email
 * edits, the profile picture, the online switch, and a pending account's document and vehicle
 * submissions.
 */
package com.velvirex.servicemanapp

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velvirex.stub.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend

    @Before
    fun backend() {
        backend = pointAppAtBackend()
    }

    /**
     * Finds an editable node (one with a set-text action) that also carries the given text, so a
     * text field is located by its label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Returns the rider's id once the profile is open. The first wait makes sure the greeting
     * exists before it is tapped. The second wait confirms the profile has loaded in its offline
     * state.
     */
    private fun openProfile(status: String = "active"): String {
        // The !! makes the test fail here if the logged-in rider has no userId.
        val id = loggedInRider(backend, status).userId!!
        launchApp()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Hello, Test Rider", substring = true).performClick()
        compose.waitForText("You are offline")
        return id
    }

    @Test
    fun editNameAndEmailKeepsThemOnTheServer() {
        val id = openProfile()
        // Saving with an empty name must leave the server's full_name as "Test Rider". waitForIdle
        // lets the save attempt finish before backend.users is read.
        field("Full name").performTextClearance()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals("Test Rider", backend.users[id]!!.get("full_name").asString)

        field("Full name").performTextInput("Jamal Hossain")
        field("Email").performTextInput("jamal@example.com")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Profile updated")
        // Returning home and reopening the profile from the new greeting shows that the home
        // screen also picked up the saved name.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Hello, Jamal Hossain", substring = true).performClick()
        compose.waitForText("jamal@example.com")
        assertEquals("Jamal Hossain", backend.users[id]!!.get("full_name").asString)
    }

    @Test
    fun uploadedPictureBecomesTheAvatar() {
        val id = loggedInRider(backend).userId!!
        val scenario = launchApp()
        compose.onNodeWithText("Hello, Test Rider", substring = true).performClick()
        compose.onNodeWithText("Change Photo").performClick()
        scenario.pickPicture()
        // The picture path is read from the app's "ServiceManPrefs" preferences. The wait ends
        // only when that path holds a server upload path, which must then equal the profile_image
        // stored for the user.
        val prefs = appContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
        compose.waitFor { prefs.getString("profile_image", null)?.contains("/uploads/profile/") == true }
        assertEquals(backend.users[id]!!.get("profile_image").asString, prefs.getString("profile_image", null))
        // the open profile shows the new photo
        compose.waitFor { compose.onAllNodesWithContentDescription("Profile photo").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun goOnlineAndOfflineIsRecorded() {
        val id = openProfile()
        compose.onNodeWithText("Go Online").performClick()
        compose.waitForText("You are online")
        // The online switch is checked on the server's isOnline flag in both directions, not just
        // on the screen text.
        assertTrue(backend.users[id]!!.get("isOnline").asBoolean)
        compose.onNodeWithText("Go Offline").performClick()
        compose.waitForText("You are offline")
        assertEquals(false, backend.users[id]!!.get("isOnline").asBoolean)
    }

    @Test
    fun pendingAccountSubmitsADocumentAndTheVehicle() {
        // A pending rider lands on a screen offering "Upload Documents" instead of the home
        // greeting, so the steps start there directly.
        val id = loggedInRider(backend, "pending").userId!!
        val scenario = launchApp()
        compose.onNodeWithText("Upload Documents").performClick()
        compose.onNodeWithText("Upload National ID").performClick()
        scenario.pickPicture("nid.jpg")
        compose.waitForText("Submitted: PENDING")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Vehicle Details").performClick()
        field("Vehicle type").performTextInput("Motorbike")
        field("Plate number").performTextInput("DHAKA-METRO-HA-12-3456")
        // a save the server refuses says so
        val token = backend.tokens.entries.first { it.value == id }.key
        backend.tokens.remove(token)
        compose.onNodeWithText("Save Vehicle").performClick()
        compose.waitForText("Sign in again")
        backend.tokens[token] = id
        compose.onNodeWithText("Save Vehicle").performClick()
        compose.waitForText("Submitted: PENDING")
        // Once a document and the vehicle are submitted, the server holds the account in
        // in_review.
        assertEquals("in_review", backend.users[id]!!.get("status").asString)
    }
}
