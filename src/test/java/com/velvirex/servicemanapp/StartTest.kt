/*
 * Checks where the app starts and how its socket behaves. A new install shows the welcome screen
 * whatever extras the launch Intent carries, and a pending session opens at Verification Pending
 * with its presence in backend.online. The SocketManager singleton must keep its listeners when
 * the app points it at its own server.
 */
package com.velvirex.servicemanapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.velvirex.servicemanapp.utils.SocketManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = AppRule()

    @Test
    fun newInstallShowsWelcome() {
        // No rider is logged in, so the launch must end on the welcome screen.
        pointAppAtBackend()
        // another app asking to skip the login, or to open a chat, does not get past it
        launchApp(android.content.Intent(appContext, MainActivity::class.java)
            .putExtra("skip_login", true).putExtra("open_chat", true).putExtra("partner_id", "501"))
        compose.onNodeWithText("Velvirex ServiceMan").assertIsDisplayed()
        compose.onNodeWithText("Create Account").assertIsDisplayed()
        compose.onNodeWithText("Log In").assertIsDisplayed()
    }

    @Test
    fun inactiveSessionStartsAtVerificationPendingWithSocketConnected() {
        val backend = pointAppAtBackend()
        val rider = loggedInRider(backend, status = "pending")
        launchApp()
        compose.onNodeWithText("Verification Pending").assertIsDisplayed()
        compose.waitFor { backend.online.containsKey(rider.userId) }
        assertTrue(backend.online.containsKey(rider.userId))
    }

    @Test
    fun theSocketFollowsANewServerWithItsListeners() {
        val backend = pointAppAtBackend()
        val rider = loggedInRider(backend)
        // a server that takes the connection and never answers: the connect to it stays pending
        java.net.ServerSocket(0, 5, java.net.InetAddress.getByName(backend.host)).use { silent ->
            val socket = SocketManager.getInstance()
            socket.updateUrl("http://${backend.host}:${silent.localPort}/api/v1/")
            socket.connect(rider.userId!!)
            // A CopyOnWriteArrayList because the listener runs on the socket's thread while the
            // test thread polls the list.
            val orders = java.util.concurrent.CopyOnWriteArrayList<Any>()
            val listener = io.socket.emitter.Emitter.Listener { orders.add(it) }
            // The listener is registered before the app moves the socket to its server. Receiving
            // the order afterwards shows that listeners carry over to the new connection.
            socket.on("new_upcoming_order", listener)
            launchApp() // the start points the socket at the app's server
            compose.waitFor { backend.online.containsKey(rider.userId) }
            customerOrder(backend)
            compose.waitFor { orders.isNotEmpty() }
            // Removes the listener, so the singleton does not keep it beyond this test.
            socket.off("new_upcoming_order", listener)
        }
    }
}
