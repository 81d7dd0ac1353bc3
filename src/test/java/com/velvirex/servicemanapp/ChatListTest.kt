/*
 * Drives the chat list screen with Compose UI tests under Robolectric, against a StubBackend that
 * the app is pointed at before each test. Setup logs a rider in, launches the app and opens the
 * list. It then waits until the backend lists the rider as online, so that messages other users
 * emit reach a live socket. Each test sends messages through OtherUser.emit, then types, swipes,
 * long-presses or taps on the list and checks what it shows. Some tests also reopen the list to
 * prove that its state outlives a rebuild of the screen.
 */
package com.velvirex.servicemanapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.velvirex.servicemanapp.models.User
import com.velvirex.stub.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend
    private lateinit var rider: User

    /**
     * The order matters: the backend is set up first, the rider logs in against it, and only then
     * is the app launched and the list opened.
     */
    @Before
    fun backend() {
        backend = pointAppAtBackend()
        rider = loggedInRider(backend)
        launchApp()
        openList()
    }

    private fun openList() {
        // Waits until the Messages button exists, because performClick on a node that is not yet
        // composed would fail.
        compose.waitFor { compose.onAllNodesWithContentDescription("Messages").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Messages").performClick()
        compose.waitForText("Vast Support")
        // Without this wait, a message emitted right away could reach the backend before the
        // rider's socket has registered.
        compose.waitFor { backend.online.containsKey(rider.userId) }
    }

    /**
     * Leaving through Back and opening the list again makes the screen build itself anew, which is
     * how the tests check what persists.
     */
    private fun reopenList() {
        compose.onNodeWithContentDescription("Back").performClick()
        openList()
    }

    private fun says(from: OtherUser, name: String, text: String) {
        // System.nanoTime gives each emitted message its own id, even when one sender sends twice
        // in a row.
        from.emit("send_message", JSONObject().put("id", System.nanoTime()).put("to", rider.userId)
            .put("senderName", name).put("message", text).put("type", "text"))
        compose.waitForText(text)
    }

    private fun gone(text: String) = compose.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun incomingMessageAppearsLiveWithItsUnreadCount() {
        val karim = OtherUser(backend, "501")
        says(karim, "Karim Ahmed", "Are you near?")
        compose.onNodeWithText("Karim Ahmed").assertExists()
        compose.onNodeWithText("1").assertExists()
        says(karim, "Karim Ahmed", "Please hurry")
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun searchFiltersFindsUsersAndSaysWhenNothingMatches() {
        // Gives a second registered user a name but no conversation, so "Rahim" can only be found
        // by the user search, not in the chat list.
        registeredRider(backend).let { backend.users[it.userId]!!.addProperty("full_name", "Rahim Uddin") }
        says(OtherUser(backend, "501"), "Karim Ahmed", "Hello")
        compose.onNode(hasSetTextAction()).performTextInput("Kar")
        // Typing "Kar" must hide the unrelated entry before the match is checked.
        gone("Vast Support")
        compose.onNodeWithText("Karim Ahmed").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Rahim")
        compose.waitForText("Rahim Uddin")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.waitForText("No users found matching \"zzz\"")
    }

    @Test
    fun archiveDeleteBlockAndUnblockSurviveARestart() {
        says(OtherUser(backend, "501"), "Karim Ahmed", "First")
        says(OtherUser(backend, "502"), "Salma Begum", "Second")
        says(OtherUser(backend, "503"), "Nadia Islam", "Third")
        // Records the user_typing listener count now, so the check after two reopens can show that
        // listeners did not pile up.
        val listeners = socketListenerCount("user_typing")

        // A right swipe archives the conversation, a left swipe deletes it, and a long press opens
        // the menu with Block.
        compose.onNodeWithText("Karim Ahmed").performTouchInput { swipeRight() }
        gone("Karim Ahmed")
        compose.onNodeWithText("Nadia Islam").performTouchInput { swipeLeft() }
        gone("Nadia Islam")
        compose.onNodeWithText("Salma Begum").performTouchInput { longClick() }
        compose.onNodeWithText("Block").performClick()
        gone("Salma Begum")

        reopenList()
        compose.onNodeWithText("Archived (1)").performClick()
        compose.onNodeWithText("Karim Ahmed").assertExists()
        compose.onNodeWithText("Blocked (1)").performClick()
        compose.onNodeWithText("Salma Begum").assertExists()
        compose.onNodeWithText("Unblock").performClick()
        gone("Salma Begum")

        reopenList()
        compose.onNodeWithText("Salma Begum").assertExists()
        // The unblocked conversation is back in the main list, the blocked count has dropped to 0,
        // and the archive still holds one conversation.
        compose.onNodeWithText("Blocked (0)").assertExists()
        compose.onNodeWithText("Archived (1)").assertExists()
        // The conversation deleted by the left swipe stays gone after the list is rebuilt.
        assert(compose.onAllNodesWithText("Nadia Islam").fetchSemanticsNodes().isEmpty())
        // the lists left behind took their listeners off the socket
        assertEquals(listeners, socketListenerCount("user_typing"))

        // an archived conversation can be blocked too
        compose.onNodeWithText("Archived (1)").performClick()
        // The menu works inside the archive too, and blocking from there raises the blocked count
        // to 1.
        compose.onNodeWithText("Karim Ahmed").performTouchInput { longClick() }
        compose.onNodeWithText("Block").performClick()
        compose.waitForText("Blocked (1)")
    }

    @Test
    fun openingAConversationClearsItsUnreadAndOpensTheChat() {
        says(OtherUser(backend, "501"), "Karim Ahmed", "Where are you?")
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("Karim Ahmed").performClick()
        // The list's search field disappearing shows that the chat screen has replaced the list.
        compose.waitFor { compose.onAllNodesWithText("Search chats or users").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Karim Ahmed")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Vast Support")
        // After the round trip no badge reads 1, so opening the conversation reset its unread
        // count.
        assert(compose.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty())
    }
}
