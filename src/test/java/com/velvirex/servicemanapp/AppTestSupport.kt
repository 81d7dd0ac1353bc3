package com.velvirex.servicemanapp

import org.junit.runner.Description
import org.junit.runners.model.Statement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.models.User
import com.velvirex.servicemanapp.utils.SocketManager
import com.velvirex.stub.StubBackend

/** The backend stand-in, started once for the test run, and the app pointed at it through its setting. */
object TestBackend {
    val backend: StubBackend by lazy { StubBackend.start("127.0.0.2") }
}

/**
 * A getter rather than a stored value, because Robolectric makes a new Application for each test,
 * so each read returns the current test's context.
 */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun pointAppAtBackend(): StubBackend {
    // Android starts Firebase through the manifest's FirebaseInitProvider; Robolectric does not run it
    FirebaseApp.initializeApp(appContext)
    // Android has one Application per process; Robolectric makes one per test, but the view-model factory
    // keeps the first: let it take this test's
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val backend = TestBackend.backend
    SocketManager.getInstance().disconnect() // each test starts as a fresh process would
    // Saved on every call because each test's Application starts with empty preferences, though
    // the backend's URL stays the same for the whole run.
    RiderAuthRepository(appContext).saveCustomBaseUrl(backend.baseUrl())
    // the battery and full-screen prompts were answered at an earlier start
    com.velvirex.servicemanapp.utils.BackgroundCommsHelper.markBatteryPrompted(appContext)
    com.velvirex.servicemanapp.utils.BackgroundCommsHelper.markFsiPrompted(appContext)
    return backend
}

/** A rider account on the stand-in (PIN 73915), optionally with a device it already trusts. */
fun registeredRider(backend: StubBackend, status: String = "active", trustedDevice: String? = null): User {
    // Gives an 11-digit number such as "01712345678". It is random so riders from earlier tests on
    // the same long-lived backend rarely share a phone.
    val phone = "017" + (10000000..99999999).random()
    // Rider ids start at 2000, so they never equal the customer ids "501"–"503" that the tests
    // connect as.
    val user = User(userId = (2000..899999).random().toString(), fullName = "Test Rider", phone = phone, status = status)
    // The user is stored as its JSON form plus the PIN and device list. The `!!` holds because
    // userId is set on the line above.
    backend.users[user.userId!!] = com.google.gson.Gson().toJsonTree(user).asJsonObject.apply {
        addProperty("pin", "73915")
        add("devices", com.google.gson.JsonParser.parseString(
            if (trustedDevice == null) "[]" else "[{\"device_id\":\"$trustedDevice\"}]"))
    }
    return user
}

/** A rider account on the stand-in, with its session stored as the app stores it after login. */
fun loggedInRider(backend: StubBackend, status: String = "active"): User {
    val user = registeredRider(backend, status)
    // This token must match the key written below, so the backend resolves the app's token to this
    // rider.
    RiderAuthRepository(appContext).saveSession("token-${user.userId}", user, true)
    backend.tokens["token-${user.userId}"] = user.userId!!
    // the balance the rider has earned so far
    appContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE).edit().putFloat("balance", 5323f).commit()
    return user
}

/** How many listeners the app's socket has for [event]. */
fun socketListenerCount(event: String): Int =
    (SocketManager::class.java.getDeclaredField("mSocket").apply { isAccessible = true }
        .get(SocketManager.getInstance()) as io.socket.client.Socket).listeners(event).size

/** Answers the system picker the app opened with a picture file, as the gallery would. */
fun ActivityScenario<MainActivity>.pickPicture(name: String = "photo.jpg"): java.io.File {
    // 2048 bytes counting 0..255 and wrapping (128 becomes -128 as a byte), so the picture file is
    // never empty.
    val file = java.io.File(appContext.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    onActivity { activity ->
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        // This takes the request the app started for a result, and it is null if no picker was
        // opened.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
    }
    return file
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()
private val otherUsers = java.util.concurrent.CopyOnWriteArrayList<OtherUser>()

fun launchApp(intent: android.content.Intent = android.content.Intent(appContext, MainActivity::class.java)): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(intent).also { launched += it }

/** The compose rule, closing the activities the test launched when it ends (left open, they keep composing into later tests). */
class AppRule(private val inner: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by inner {
    /**
     * Cleanup runs inside the inner rule's statement, so activities close while the compose rule
     * is still set up, before its own teardown.
     */
    override fun apply(base: Statement, description: Description): Statement = inner.apply(object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally {
            // This is in finally, so it also runs when the test fails.
            launched.forEach { it.close() }; launched.clear()
            otherUsers.forEach { it.leave() }; otherUsers.clear() // nor do the other users' sockets stay on
        }
    }, description)
}

/**
 * Matches by substring. On timeout it logs the whole tree under "NOT-FOUND:<text>" and rethrows
 * the original error.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    onAllNodes(isRoot()).printToLog("NOT-FOUND:$text", maxDepth = Int.MAX_VALUE)
    throw e
}

/**
 * Robolectric runs work posted to the main looper only when it is idled, so each poll idles it
 * before checking.
 */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); condition() }

/** Presses keys of VastKeypad: digits, or "Delete" / "Submit". */
fun ComposeTestRule.keypad(keys: String) {
    // Each character is pressed as its own key, found by its text among clickable nodes.
    for (k in keys) onNode(hasText(k.toString()) and hasClickAction()).performClick()
}

/**
 * Named keys such as "Submit" are found by content description, not by text.
 */
fun ComposeTestRule.keypadKey(description: String): SemanticsNodeInteraction =
    onNode(hasContentDescription(description) and hasClickAction(), useUnmergedTree = false)

/** An order placed by a customer on the stand-in. */
fun customerOrder(backend: StubBackend, price: Double = 150.0, customer: String = "Karim Ahmed", service: String = "Courier"): com.google.gson.JsonObject =
    backend.createOrder(com.google.gson.JsonObject().apply {
        addProperty("service_type", service)
        // This is the same id the tests connect their customer socket as.
        addProperty("user_id", 501)
        addProperty("user_name", customer)
        addProperty("user_phone", "+880 1711-000222")
        addProperty("address", "House 12, Mirpur 2, Dhaka")
        addProperty("delivery_address", "Road 32, Dhanmondi, Dhaka")
        addProperty("price", price)
    })

/** Reads the code the stand-in sent, as the OTP screen shows it, and types it on the keypad. */
fun ComposeTestRule.enterShownOtp() {
    waitForText("Dev OTP: ")
    // the keypad ignores digits while a request is in flight (the progress bar shows)
    waitFor { onAllNodes(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    // The first such node's text has the prefix stripped, so "Dev OTP: 482913" gives "482913".
    val otp = onAllNodesWithText("Dev OTP: ", substring = true).fetchSemanticsNodes()[0]
        .config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text.removePrefix("Dev OTP: ")
    keypad(otp)
}

fun ComposeTestRule.typePin(pin: String) {
    keypad(pin)
    keypadKey("Submit").performClick()
}

/** Another user's app (a customer) connected to the stand-in's socket as [userId]; keeps what it receives. */
class OtherUser(backend: StubBackend, val userId: String) {
    val received = java.util.concurrent.CopyOnWriteArrayList<Pair<String, org.json.JSONObject>>()
    private val socket = io.socket.client.IO.socket("http://${backend.host}:${backend.port}")

    init {
        for (event in listOf("receive_message", "message_deleted", "user_typing", "user_status", "message_reaction",
            "incoming_call", "call_status_update", "webrtc_signal", "end_call_signal", "call_cancelled")) {
            // Only payloads whose first argument is a JSONObject are kept; other events and shapes
            // are dropped.
            socket.on(event) { args -> (args.firstOrNull() as? org.json.JSONObject)?.let { received += event to it } }
        }
        // The user registers on every connect, so a reconnect registers again.
        socket.on(io.socket.client.Socket.EVENT_CONNECT) {
            socket.emit("register_user", org.json.JSONObject().put("userId", userId).put("userType", "user"))
        }
        // It is listed before connecting, so AppRule disconnects it even if the wait below runs
        // out.
        otherUsers += this
        backend.online.remove(userId) // a user of an earlier test may still be connected under this id
        socket.connect()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the connection and for the backend to list the id as online. On
        // timeout the constructor returns anyway.
        while (!(socket.connected() && backend.online.containsKey(userId)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    fun emit(event: String, data: org.json.JSONObject) {
        socket.emit(event, data)
    }

    /**
     * Results keep the order of arrival.
     */
    fun got(event: String): List<org.json.JSONObject> = received.filter { it.first == event }.map { it.second }

    fun leave() {
        socket.disconnect()
    }
}
