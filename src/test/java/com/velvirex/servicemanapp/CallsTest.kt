package com.velvirex.servicemanapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.velvirex.servicemanapp.activities.ActiveCallActivity
import com.velvirex.servicemanapp.activities.IncomingCallActivity
import com.velvirex.servicemanapp.activities.OutgoingCallActivity
import com.velvirex.servicemanapp.models.User
import com.velvirex.stub.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend
    private lateinit var rider: User
    private lateinit var customer: OtherUser

    @Before
    fun riderAndCustomer() {
        backend = pointAppAtBackend()
        rider = loggedInRider(backend)
        // "501" is also the partner_id the chat opens with and the "from" id of the customer's
        // signals.
        customer = OtherUser(backend, "501")
        shadowOf(appContext as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        // the calls show over the lock screen
        shadowOf(appContext.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /** Waits for a condition while the main looper runs the activities' socket callbacks. */
    private fun until(condition: () -> Boolean) {
        // Polls for up to 15 s, idling the main looper so socket callbacks posted to it run, and
        // fails with "condition not met in time".
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<out Activity>>()

    /**
     * setup() takes the activity through create, start and resume. It is recorded so
     * destroyFinished can destroy it later.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /** Takes the screens that finished through their destroy, as Android would. */
    private fun destroyFinished() {
        // Robolectric does not destroy an activity after finish(), so finished screens are paused,
        // stopped and destroyed here.
        screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /**
     * Each call removes one started intent from the queue, so intents polled past while waiting
     * are dropped.
     */
    private fun nextStarted(): Intent? = shadowOf(appContext as android.app.Application).nextStartedActivity

    /** The rider's app, on the customer's chat; answers the started outgoing call screen. */
    private fun callFromChat(button: String): OutgoingCallActivity {
        launchApp(Intent(appContext, MainActivity::class.java)
            .putExtra("open_chat", true).putExtra("partner_name", "Karim Ahmed").putExtra("partner_id", "501"))
        compose.waitForText("Karim Ahmed")
        compose.onNodeWithContentDescription(button).performClick()
        var intent: Intent? = null
        // The intent is captured here because nextStarted() has already consumed it. Robolectric
        // only records the start, so the test starts the screen itself.
        compose.waitFor { nextStarted()?.also { intent = it }?.component?.className == OutgoingCallActivity::class.java.name }
        return start(OutgoingCallActivity::class.java, intent!!)
    }

    private fun customerEmits(event: String, roomId: String, vararg fields: Pair<String, Any>) {
        // Fields passed in are added after roomId, to and from, and so can overwrite them.
        val data = JSONObject().put("roomId", roomId).put("to", JSONObject().put("id", rider.userId).put("type", "rider"))
            .put("from", JSONObject().put("id", "501").put("type", "user"))
        fields.forEach { (k, v) -> data.put(k, v) }
        customer.emit(event, data)
    }

    private fun signals(type: String) = customer.got("webrtc_signal").filter { it.getJSONObject("signal").getString("type") == type }

    /** The customer's side of the negotiation: answers the rider's offer with one audio line and a candidate. */
    private fun customerAnswers(roomId: String) {
        // Answers only once the rider's offer and at least one of its candidates have arrived.
        until { signals("offer").isNotEmpty() && signals("candidate").isNotEmpty() }
        // The minimal SDP has one audio line with mid 0. The candidate's sdpMid "0" and
        // sdpMLineIndex 0 point at that line.
        customerEmits("webrtc_signal", roomId, "signal" to JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n"))
        customerEmits("webrtc_signal", roomId, "signal" to JSONObject().put("type", "candidate").put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
    }

    @Test
    fun callFromChatRingsConnectsAndEndsWithTheDurationLogged() {
        val outgoing = callFromChat("Voice call")
        assertEquals("Karim Ahmed", outgoing.requireViewById<TextView>(R.id.tvReceiverName).text.toString())
        until { customer.got("incoming_call").isNotEmpty() }
        // The room id is chosen by the rider's app, so it is read from what the customer received.
        val roomId = customer.got("incoming_call")[0].getString("roomId")
        assertEquals(rider.userId, customer.got("incoming_call")[0].getString("callerId"))
        customerEmits("call_response", roomId, "status" to "accepted")
        var activeIntent: Intent? = null
        // After the customer accepts, the rider's app starts the call screen as the caller.
        until { nextStarted()?.also { activeIntent = it }?.component?.className == ActiveCallActivity::class.java.name }
        assertTrue(activeIntent!!.getBooleanExtra("is_caller", false))
        val call = start(ActiveCallActivity::class.java, activeIntent!!)
        customerAnswers(roomId)
        assertTrue(signals("offer")[0].getJSONObject("signal").getString("sdp").contains("m=audio"))
        call.requireViewById<View>(R.id.ivEndCallAudio).performClick()
        // Waits for both the customer's end signal and the call log the backend keeps for the
        // room.
        until { customer.got("end_call_signal").any { it.getString("roomId") == roomId } && backend.callLogs.containsKey(roomId) }
        assertEquals("ended", backend.callLogs[roomId]!!.get("status").asString)
        assertTrue(backend.callLogs[roomId]!!.has("duration_seconds"))
        // the call's timer goes with the screen
        destroyFinished()
        assertTrue(!(call.field("timerHandler") as android.os.Handler).hasCallbacks(call.field("timerRunnable") as Runnable))
    }

    private fun ring(roomId: String, type: String = "audio") =
        customer.emit("initiate_call", JSONObject().put("roomId", roomId).put("type", type).put("callerName", "Karim Ahmed")
            .put("from", JSONObject().put("id", "501").put("type", "user")).put("to", JSONObject().put("id", rider.userId).put("type", "rider")))

    /** The incoming call screen the router started for an incoming_call. */
    private fun incomingCall(roomId: String, type: String = "audio"): IncomingCallActivity {
        // Screens finished by an earlier ring in the same test are destroyed before the next ring.
        destroyFinished()
        launchApp()
        compose.waitForText("Hello, Test Rider")
        ring(roomId, type)
        var ringing: Intent? = null
        // The app answers incoming_call by starting a service. Robolectric does not run it, so the
        // test builds it from the captured intent; the service then starts the ringing screen.
        until { shadowOf(appContext as android.app.Application).nextStartedService?.also { ringing = it } != null }
        Robolectric.buildService(com.velvirex.servicemanapp.services.CallForegroundService::class.java, ringing).create().startCommand(0, 1)
        var intent: Intent? = null
        until { nextStarted()?.also { intent = it }?.component?.className == IncomingCallActivity::class.java.name }
        assertEquals(roomId, intent!!.getStringExtra("room_id"))
        return start(IncomingCallActivity::class.java, intent!!)
    }

    private fun swipeUp(view: View) {
        // A 100 ms drag from y=800 to y=300, 500 px upward.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 800f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 0f, 300f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0f, 300f, 0))
    }

    @Test
    fun incomingCallIsAnsweredDeclinedOrCancelled() {
        val answered = incomingCall("room-answer")
        assertEquals("Karim Ahmed", answered.requireViewById<TextView>(R.id.tvCallerName).text.toString())
        swipeUp(answered.requireViewById<ImageView>(R.id.ivAnswer))
        var activeIntent: Intent? = null
        until { nextStarted()?.also { activeIntent = it }?.component?.className == ActiveCallActivity::class.java.name }
        assertTrue(customer.got("call_status_update").any { it.getString("status") == "accepted" })
        val call = start(ActiveCallActivity::class.java, activeIntent!!)
        customerEmits("webrtc_signal", "room-answer", "signal" to JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n"))
        until { signals("answer").isNotEmpty() }
        customerEmits("end_call_signal", "room-answer")
        // The customer's end_call_signal alone must finish the rider's call screen.
        until { call.isFinishing }

        val declined = incomingCall("room-decline")
        declined.requireViewById<View>(R.id.ivDecline).performClick()
        until { customer.got("call_status_update").any { it.getString("status") == "rejected" && it.getString("roomId") == "room-decline" } }
        assertTrue(declined.isFinishing)

        val cancelled = incomingCall("room-cancel")
        customerEmits("cancel_call", "room-cancel")
        until { cancelled.isFinishing }
    }

    @Test
    fun aVideoCallAnsweredVoiceOnlyWaitsForTheMicrophone() {
        // RECORD_AUDIO starts denied, so the first Voice Only press asks for it. The loop then
        // answers denied first, then granted.
        shadowOf(appContext as android.app.Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val ringing = incomingCall("room-voice-only", type = "video")
        for (granted in listOf(false, true)) {
            ringing.requireViewById<View>(R.id.tvBottomAction).performClick() // Voice Only
            val asked = shadowOf(ringing).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            // The grant goes into the shadow before the result is delivered, so the activity's own
            // permission check agrees with the result.
            if (granted) shadowOf(appContext as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ringing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED))
            // Drains every started intent. After a denial the ringing screen stays, and no call
            // screen is started.
            if (!granted) assertTrue(!ringing.isFinishing && generateSequence { nextStarted() }.none { it.component?.className == ActiveCallActivity::class.java.name })
        }
        var active: Intent? = null
        until { nextStarted()?.also { active = it }?.component?.className == ActiveCallActivity::class.java.name }
        // The call goes ahead as audio, though it rang as video.
        assertEquals("audio", active!!.getStringExtra("call_type"))
        start(ActiveCallActivity::class.java, active!!).requireViewById<View>(R.id.ivEndCallAudio).performClick()
        destroyFinished()
    }

    @Test
    fun aSecondCallDuringACallIsAnsweredBusy() {
        launchApp()
        compose.waitForText("Hello, Test Rider")
        // An ongoing call screen, started directly, is what makes the rider busy for the callers
        // below.
        val call = start(ActiveCallActivity::class.java, Intent(appContext, ActiveCallActivity::class.java)
            .putExtra("room_id", "room-1").putExtra("display_name", "Karim Ahmed").putExtra("call_type", "audio")
            .putExtra("receiver_id", "501").putExtra("receiver_type", "user").putExtra("is_caller", false))
        val salma = OtherUser(backend, "502")
        salma.emit("initiate_call", JSONObject().put("roomId", "room-2").put("type", "audio").put("callerName", "Salma Begum")
            .put("from", JSONObject().put("id", "502").put("type", "user")).put("to", JSONObject().put("id", rider.userId).put("type", "rider")))
        until { salma.got("call_status_update").any { it.getString("status") == "busy" && it.getString("roomId") == "room-2" } }

        // a call that rings through its notification is answered busy by its own screen, and the call goes on
        val nadia = OtherUser(backend, "503")
        // Started directly, as a tap on the call's notification would start it, while room-1 is
        // still ongoing.
        start(IncomingCallActivity::class.java, Intent(appContext, IncomingCallActivity::class.java)
            .putExtra("room_id", "room-3").putExtra("caller_id", "503").putExtra("caller_type", "user").putExtra("call_type", "audio"))
        until { nadia.got("call_status_update").any { it.getString("status") == "busy" && it.getString("roomId") == "room-3" } }
        destroyFinished()
        // Destroying the screen that answered busy must leave room-1 ongoing, so another room
        // still counts as busy.
        assertTrue(com.velvirex.servicemanapp.utils.CallManager.getInstance().isBusy("room-4"))
        call.requireViewById<View>(R.id.ivEndCallAudio).performClick()
        destroyFinished()
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not its superclasses.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun inCallControlsChangeTheClientAndTheViews() {
        launchApp()
        compose.waitForText("Hello, Test Rider")
        val cameras = shadowOf(appContext.getSystemService(android.hardware.camera2.CameraManager::class.java))
        // Camera "0" faces front and "1" faces back, so the call starts on a mirrored front camera
        // and has a back camera to switch to.
        for ((id, facing) in listOf("0" to android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT, "1" to android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK)) {
            cameras.addCamera(id, org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, facing)
            })
        }
        val call = start(ActiveCallActivity::class.java, Intent(appContext, ActiveCallActivity::class.java)
            .putExtra("room_id", "room-video").putExtra("display_name", "Karim Ahmed").putExtra("call_type", "video")
            .putExtra("receiver_id", "501").putExtra("receiver_type", "user").putExtra("is_caller", true))
        until { signals("offer").isNotEmpty() }
        assertTrue(signals("offer")[0].getJSONObject("signal").getString("sdp").contains("m=video"))
        val client = call.field("webRTCClient")!!
        val local = call.requireViewById<org.webrtc.SurfaceViewRenderer>(R.id.localVideoView)
        assertTrue(local.isMirrored)

        call.requireViewById<View>(R.id.ivMute).performClick()
        assertTrue(!(client.field("audioTrack") as org.webrtc.AudioTrack).enabled())
        // Muting tints the button with this colour.
        assertEquals(android.graphics.Color.parseColor("#D83C0B"), call.requireViewById<ImageView>(R.id.ivMute).imageTintList!!.defaultColor)

        val audio = appContext.getSystemService(android.media.AudioManager::class.java)!!
        // The speaker toggles relative to whatever state it started in.
        val speaker = audio.isSpeakerphoneOn
        call.requireViewById<View>(R.id.ivSpeaker).performClick()
        assertEquals(!speaker, audio.isSpeakerphoneOn)

        call.requireViewById<View>(R.id.ivSwitchCamera).performClick()
        // The camera switch completes asynchronously, hence the wait for mirroring to end.
        until { !local.isMirrored }

        call.requireViewById<View>(R.id.ivVideo).performClick()
        assertTrue(!(client.field("videoTrack") as org.webrtc.VideoTrack).enabled())
        assertEquals(View.GONE, call.requireViewById<View>(R.id.rlVideoUI).visibility)
        assertEquals(View.VISIBLE, call.requireViewById<View>(R.id.rlAudioUI).visibility)

        // Without this feature, leaving the screen does not enter picture-in-picture.
        shadowOf(appContext.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        @Suppress("UNCHECKED_CAST")
        (screens.last() as org.robolectric.android.controller.ActivityController<ActiveCallActivity>).userLeaving()
        assertTrue(call.isInPictureInPictureMode)
    }
}
