/*
 * Runs the rider's order chat end to end under Robolectric, against a stub backend and a second
 * socket user with the id "501" who plays the customer. `@Before` builds the backend, the
 * logged-in rider and that user before any helper runs, since every helper reads these lateinit
 * fields. `send` counts a message as delivered only when the other user's socket has received it.
 * `customerSays` waits for the rider's socket to register, emits the message and waits until it
 * renders. The tests cover live sending with timestamps, replies and jumping to the quoted
 * message, presence in the top bar, each delete mode, opening the chat from an intent, and
 * queueing while offline.
 */
package com.velvirex.servicemanapp

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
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
class ChatTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend
    private lateinit var rider: User
    private lateinit var customer: OtherUser

    @Before
    fun backend() {
        backend = pointAppAtBackend()
        rider = loggedInRider(backend)
        // The id "501" matches the `partner_id` extra used by the intent tests and the `userId` in
        // the typing events.
        customer = OtherUser(backend, "501")
    }

    /** Opens the chat of a current order from Home; answers the order id. */
    private fun openOrderChat(): String {
        // The order is created unassigned, then edited in the backend's map so it counts as the
        // rider's current order, which is what puts the Message button on Home; `!!` fails the
        // test if the order is missing.
        val order = customerOrder(backend).get("order_id").asString
        backend.orders[order]!!.apply { addProperty("status", "rider_assigned"); addProperty("rider_id", rider.userId) }
        launchApp()
        // Launch is asynchronous, so the test waits for the button to exist before scrolling to it
        // and clicking.
        compose.waitForText("Message")
        compose.onNodeWithText("Message").performScrollTo().performClick()
        compose.waitForText("Order #$order")
        return order
    }

    /** Taps a message and picks an item of its menu (a tap waits out the double-tap window). */
    private fun menu(message: String, item: String) {
        compose.onNodeWithText(message).performClick()
        // The menu appears only once the tap has been recognised as a single tap, so the test
        // waits for the item before clicking it.
        compose.waitForText(item)
        compose.onNodeWithText(item).performClick()
    }

    private fun send(text: String) {
        // `onNode` requires exactly one match, so this only works while the chat shows a single
        // editable field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        // Success is judged on the receiving socket rather than on the screen, so the step only
        // passes once the backend has relayed the text.
        compose.waitFor { customer.got("receive_message").any { it.getString("message") == text } }
    }

    private fun customerSays(text: String, id: Long) {
        compose.waitFor { backend.online.containsKey(rider.userId) } // the rider's socket has registered
        // The given id is the message id the app sees; later tests use it, e.g. "note 25" gets 800
        // + 25 = 825, which is later read back as `replyToId`.
        customer.emit("send_message", JSONObject().put("id", id).put("to", rider.userId).put("message", text).put("type", "text"))
        compose.waitForText(text)
    }

    @Test
    fun chatFromAnOrderSendsAndReceivesLive() {
        var order = ""
        // The default zone is saved and restored in `finally`, so later tests in the same JVM do
        // not inherit the Dhaka zone.
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Dhaka")) // a rider in Dhaka, six hours from UTC
        try {
            order = openOrderChat()
            compose.onNodeWithText("Address: House 12, Mirpur 2, Dhaka").assertExists()
            compose.onNodeWithText("Courier").assertExists()
            send("I am outside")
            // the message shows the time it was sent
            val now = System.currentTimeMillis()
            // Two candidate times are formatted in the default (Dhaka) zone: now and one minute
            // earlier, since the minute can roll over between sending and checking, e.g. sent at
            // 10:59:59 and checked at 11:00:00 still matches "10:59 AM".
            val shown = listOf(now, now - 60_000).map { java.text.SimpleDateFormat("hh:mm a", java.util.Locale.US).format(java.util.Date(it)) }
            assert(shown.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
        // The last message the customer received must carry the rider's id as its sender.
        assertEquals(rider.userId, customer.got("receive_message").last().getString("senderId"))
        customerSays("Coming down", 777)

        // leaving the chat takes its listeners off the socket
        val listeners = socketListenerCount("user_typing")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Message").performScrollTo().performClick()
        compose.waitForText("Order #$order")
        assertEquals(listeners, socketListenerCount("user_typing"))
    }

    @Test
    fun replyQuotesTheMessageAndJumpsToIt() {
        openOrderChat()
        customerSays("Which gate?", 700)
        // Twenty-five more messages (ids 801 to 825) make the list long enough that the earliest
        // ones scroll off screen.
        for (i in 1..25) customerSays("note $i", 800L + i)
        menu("note 25", "Reply")
        compose.waitForText("Replying to: note 25")
        send("The north gate")
        assertEquals(825L, customer.got("receive_message").last().getLong("replyToId"))
        // Scrolls back to the first note so its menu can be opened.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("note 1"))
        menu("note 1", "Reply")
        send("About that")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("About that", substring = true))
        compose.waitFor { compose.onAllNodesWithText("note 1").fetchSemanticsNodes().size == 1 } // the quote; the original is off screen
        // The only "note 1" on screen is the quote inside the reply, so this click is the jump.
        compose.onNodeWithText("note 1").performClick()
        // the original is on screen now, and the reply that quoted it has scrolled away
        compose.waitFor { compose.onAllNodesWithText("About that").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("note 1").assertExists()
    }

    @Test
    fun partnerTypingOnlineAndLastSeenShowInTheTopBar() {
        openOrderChat()
        compose.waitForText("Online")
        // Typing true switches the top bar to "typing..."; the false event below switches it back
        // to "Online".
        customer.emit("user_typing", JSONObject().put("userId", "501").put("partnerId", rider.userId).put("isTyping", true))
        compose.waitForText("typing...")
        customer.emit("user_typing", JSONObject().put("userId", "501").put("partnerId", rider.userId).put("isTyping", false))
        compose.waitForText("Online")
        // Once the customer's socket leaves, the presence line falls back to the last-seen text.
        customer.leave()
        compose.waitForText("Last seen today at")
    }

    @Test
    fun deleteForEveryoneForMeSelectedAndClear() {
        openOrderChat()
        send("Wrong address")
        menu("Wrong address", "Delete for everyone")
        // Confirms the deletion in the dialog that the menu item opens.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("This message was deleted")
        // The id the app gave the sent message, read from the customer's side, is what the
        // `message_deleted` event must carry.
        val sentId = customer.got("receive_message").last().getLong("id")
        compose.waitFor { customer.got("message_deleted").any { it.getLong("messageId") == sentId } }

        customerSays("Typo here", 901)
        // The customer deletes its own message 901 for everyone, addressed to the rider; the
        // rider's screen must drop the text.
        customer.emit("delete_message", JSONObject().put("messageId", 901).put("forEveryone", true).put("receiverId", rider.userId))
        compose.waitFor { compose.onAllNodesWithText("Typo here").fetchSemanticsNodes().isEmpty() }

        customerSays("Only mine", 902)
        menu("Only mine", "Delete for me")
        compose.onNodeWithText("Delete").performClick()
        compose.waitFor { compose.onAllNodesWithText("Only mine").fetchSemanticsNodes().isEmpty() }

        customerSays("first", 903)
        customerSays("second", 904)
        // A long press enters selection mode, so the following plain tap adds "second" instead of
        // opening its menu, giving "2 selected".
        compose.onNodeWithText("first").performTouchInput { longClick() }
        compose.onNodeWithText("second").performClick()
        compose.waitForText("2 selected")
        compose.onNodeWithContentDescription("Delete selected").performClick()
        compose.onNodeWithText("Delete for me").performClick()
        compose.waitFor { compose.onAllNodesWithText("second").fetchSemanticsNodes().isEmpty() }
        // Both selected messages go in one deletion, so once "second" is gone "first" must already
        // be gone too.
        assertEquals(0, compose.onAllNodesWithText("first").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Clear chat").performClick()
        compose.onNodeWithText("Clear").performClick()
        // Clearing the chat also removes the placeholder left by the first delete-for-everyone.
        compose.waitFor { compose.onAllNodesWithText("This message was deleted").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun openChatIntentStartsInTheChat() {
        // The extras mimic a notification that opens the chat directly; order 4711 is not in the
        // backend.
        launchApp(Intent(appContext, MainActivity::class.java)
            .putExtra("open_chat", true).putExtra("partner_name", "Karim Ahmed").putExtra("partner_id", "501").putExtra("order_id", "4711"))
        compose.waitForText("Karim Ahmed")
        compose.waitForText("Address: —") // not one of the rider's orders: no address is made up
        send("Hello from the notification")
    }

    @Test
    fun messageSentWhileTheSocketIsDownIsQueuedAndSentOnReconnect() {
        // Without an `order_id` the chat opens for the partner alone.
        launchApp(Intent(appContext, MainActivity::class.java)
            .putExtra("open_chat", true).putExtra("partner_name", "Karim Ahmed").putExtra("partner_id", "501"))
        compose.waitForText("Karim Ahmed")
        // The text is typed while connected; the socket is then dropped, and Send is pressed only
        // after `isConnected()` reports false.
        compose.onNode(hasSetTextAction()).performTextInput("Sent while offline")
        val socket = com.velvirex.servicemanapp.utils.SocketManager.getInstance()
        socket.disconnect()
        compose.waitFor { !socket.isConnected() }
        compose.onNodeWithContentDescription("Send").performClick()
        // The customer can only receive the message once the app's socket is connected again, so
        // this waits for the queued message to be sent.
        compose.waitFor { customer.got("receive_message").any { it.getString("message") == "Sent while offline" } }
    }
}
