/*
 * Tests chat media under Robolectric against a StubBackend: images, video, documents, voice notes,
 * reactions, forwarding, downloads and opening files. Each test starts the app straight in a chat
 * with user 501, who is played by an OtherUser. The tests send from the app and check what that
 * user's socket received, or the user emits and the tests check the screen. System pickers and the
 * permission dialog are answered through the activity's Robolectric shadow. Downloads are read
 * from the shadow DownloadManager, and media playback from the shadow player. RecordingMicrophone
 * stands in for MediaRecorder so that recordings produce a file and can be made to fail.
 */
package com.velvirex.servicemanapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.velvirex.servicemanapp.models.User
import com.velvirex.stub.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The microphone: Robolectric's recorder, writing some sound to the file the app names when it starts. */
@Implements(MediaRecorder::class)
class RecordingMicrophone : ShadowMediaRecorder() {
    /**
     * After the shadow's start, it writes 4096 bytes (0 to 255, repeated) to the output path, so
     * the file the app uploads is not empty.
     */
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(4096) { it.toByte() })
    }

    /** Stopped right after it started, it has recorded nothing and fails, as a device's recorder does. */
    @Implementation
    override fun stop() {
        // The exception is thrown before super.stop(), so a stop made while the flag is set never
        // reaches the shadow's own stop.
        if (tooShort) throw RuntimeException("stop failed")
        super.stop()
    }

    companion object {
        /**
         * This flag lives on the companion, so every recorder instance in the JVM shares it. A
         * test that sets it must clear it before recording again.
         */
        var tooShort = false
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend
    private lateinit var rider: User
    private lateinit var customer: OtherUser
    /**
     * Gives access to the running activity, whose shadow records started activities and can
     * deliver their results.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun openChat() {
        backend = pointAppAtBackend()
        rider = loggedInRider(backend)
        customer = OtherUser(backend, "501")
        // The extras make the app open the chat with partner 501, the same id as customer, so both
        // ends talk to each other.
        app = launchApp(Intent(appContext, MainActivity::class.java)
            .putExtra("open_chat", true).putExtra("partner_name", "Karim Ahmed").putExtra("partner_id", "501"))
        compose.waitForText("Karim Ahmed")
    }

    private fun file(name: String) = File(appContext.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    /** Picks an entry of the attach sheet and answers the system picker with data. */
    private fun attach(entry: String, result: Intent) {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.waitForText(entry)
        compose.onNodeWithText(entry).performClick()
        // waitForIdle lets the tap start the picker. The last activity started for a result is
        // then answered with RESULT_OK and the given data, as the picker would answer.
        compose.waitForIdle()
        app.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
    }

    /**
     * Of everything the customer's socket got as receive_message, keeps only the payloads whose
     * type field matches.
     */
    private fun received(type: String) = customer.got("receive_message").filter { it.optString("type") == type }

    private fun customerSends(fields: JSONObject, shown: String) {
        compose.waitFor { backend.online.containsKey(rider.userId) } // the rider's socket has registered
        customer.emit("send_message", fields.put("to", rider.userId))
        // Waits for the given text, since the emitted message reaches the screen only after it
        // passes through the backend and the socket.
        compose.waitFor { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun twoImagesArriveAsAnAlbumAndOpenInTheGallery() {
        val images = Intent().apply {
            // A ClipData holding two uris is how a picker returns several chosen items; the first
            // item's label is empty.
            clipData = ClipData.newRawUri("", Uri.fromFile(file("a.jpg"))).apply { addItem(ClipData.Item(Uri.fromFile(file("b.jpg")))) }
        }
        attach("Photo or image", images)
        // Two picked images arrive as two separate image messages.
        compose.waitFor { received("image").size == 2 }
        received("image").forEach { message ->
            val url = message.getString("imageUrl")
            assertTrue(url, url.contains("/uploads/chat/"))
            assertEquals(2048, java.net.URL(url).readBytes().size)
        }
        compose.waitFor { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().size == 2 }
        // Tapping the second image opens the gallery on it, which is why the viewer reads "Image 2
        // of 2".
        compose.onAllNodesWithContentDescription("Image")[1].performClick()
        compose.waitFor { compose.onAllNodesWithContentDescription("Image 2 of 2").fetchSemanticsNodes().isNotEmpty() }

        // the rider's own picture points at the server's copy: Download fetches that
        compose.onNodeWithContentDescription("Image menu").performClick()
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Download started" }
        val downloads = shadowOf(appContext.getSystemService(DownloadManager::class.java))
        // Requests are numbered from zero, so count minus one is the newest: with one request,
        // that is index 0.
        val uri = shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString()
        assertTrue(uri, received("image").any { it.getString("imageUrl") == uri })
    }

    @Test
    fun videoAndDocumentArriveWithTheirTypeAndName() {
        attach("Video", Intent().setData(Uri.fromFile(file("clip.mp4"))))
        compose.waitFor { received("video").isNotEmpty() }
        assertTrue(received("video")[0].getString("videoPath").contains("/uploads/video/"))
        attach("Document", Intent().setData(Uri.fromFile(file("invoice.pdf"))))
        compose.waitFor { received("document").isNotEmpty() }
        val document = received("document")[0]
        assertTrue(document.getString("documentUrl").contains("/uploads/documents/"))
        assertTrue(document.getString("documentName").isNotBlank())
    }

    @Test
    @Config(shadows = [RecordingMicrophone::class])
    fun voiceNoteIsRecordedAndSentAndAReceivedOnePlaysAndSeeks() {
        // the microphone is asked for: refused, nothing records; granted, it records
        for (granted in listOf(false, true)) {
            compose.onNodeWithContentDescription("Record voice").performClick()
            compose.waitForIdle()
            app.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                // The permission request activity carries the names of the asked permissions under
                // this extra. The reply echoes those names, together with one result code per
                // permission.
                val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.getStringArrayExtra(names)!!.toList())
                if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(names, request.getStringArrayExtra(names))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
            }
            compose.waitForIdle()
            // A substring match catches any "Recording …" label, not just "Recording 0:00".
            if (!granted) compose.onNodeWithText("Recording", substring = true).assertDoesNotExist()
        }
        compose.waitForText("Recording 0:00")
        // stopped too soon: nothing is sent
        RecordingMicrophone.tooShort = true
        compose.onNodeWithContentDescription("Stop and send").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Recording too short" }
        RecordingMicrophone.tooShort = false
        compose.onNodeWithContentDescription("Record voice").performClick()
        compose.waitForText("Recording 0:00")
        compose.onNodeWithContentDescription("Stop and send").performClick()
        compose.waitFor { received("voice").isNotEmpty() }
        // Exactly one voice message means the failed recording was not sent.
        assertEquals(1, received("voice").size)
        val url = received("voice")[0].getString("voicePath")
        assertTrue(url.contains("/uploads/voice/"))

        // Tells the shadow player that this URL has 8000 ms of media and no preparation delay, so
        // it can prepare and seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(appContext, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(8000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        customerSends(JSONObject().put("id", 4242).put("type", "voice").put("message", "Media").put("voicePath", url).put("duration", "0:08"), "0:08")
        // At least two ▶ buttons are expected, one for the rider's own note and one for the note
        // just received. Index 1 plays the received one.
        compose.onAllNodesWithText("▶").fetchSemanticsNodes().size.let { assertTrue(it >= 2) }
        compose.onAllNodesWithText("▶")[1].performClick()
        compose.waitFor { compose.onAllNodesWithText("❚❚").fetchSemanticsNodes().isNotEmpty() }
        // Setting the second slider to 0.5 of 8000 ms should seek the player to 4000 ms or later.
        compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitFor { player!!.currentPositionRaw >= 4000 }
    }

    @Test
    fun reactionsShowOnBothSides() {
        customerSends(JSONObject().put("id", 1234).put("type", "text").put("message", "React to this"), "React to this")
        compose.onNodeWithText("React to this").performTouchInput { longClick() }
        compose.waitForText("👍")
        compose.onNodeWithText("👍").performClick()
        // The customer's socket must get a message_reaction for message 1234 with the chosen
        // emoji.
        compose.waitFor { customer.got("message_reaction").any { it.getLong("messageId") == 1234L && it.getString("emoji") == "👍" } }
        compose.waitForText("👍 1")

        compose.onNode(hasSetTextAction()).performTextInput("Thanks")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitFor { customer.got("receive_message").any { it.optString("message") == "Thanks" } }
        // The customer reacts to the message the rider just sent, by the id that the customer's
        // own copy carries.
        val id = customer.got("receive_message").first { it.optString("message") == "Thanks" }.getLong("id")
        customer.emit("message_reaction", JSONObject().put("messageId", id).put("emoji", "😂").put("receiverId", rider.userId))
        compose.waitForText("😂 1")
    }

    @Test
    fun forwardDownloadAndOpen() {
        // Seeds the saved recent conversations so that the forward picker offers user 502 under
        // the name Salma Begum.
        appContext.getSharedPreferences("chat_list_prefs", 0).edit()
            .putStringSet("recent_ids", setOf("501", "502")).putString("name_502", "Salma Begum").commit()
        val salma = OtherUser(backend, "502")
        customerSends(JSONObject().put("id", 51).put("type", "text").put("message", "Please pass this on"), "Please pass this on")
        compose.onNodeWithText("Please pass this on").performClick()
        compose.waitForText("Forward")
        compose.onNodeWithText("Forward").performClick()
        compose.waitForText("Salma Begum")
        compose.onNodeWithText("Salma Begum").performClick()
        compose.waitFor { salma.got("receive_message").any { it.optString("message") == "Please pass this on" } }

        customerSends(JSONObject().put("id", 52).put("type", "voice").put("message", "Media").put("voicePath", "uploads/voice/note.m4a").put("duration", "0:07"), "0:07")
        // useUnmergedTree is needed because the duration text is merged into its parent bubble in
        // the default tree.
        compose.onNodeWithText("0:07", useUnmergedTree = true).performClick()
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Download started" }
        val downloads = shadowOf(appContext.getSystemService(DownloadManager::class.java))
        // A relative media path is resolved against the part of the base URL before "/api/". For
        // example, a base of "B/api/x" gives "B/uploads/voice/note.m4a".
        assertEquals(backend.baseUrl().substringBefore("/api/") + "/uploads/voice/note.m4a", shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())

        customerSends(JSONObject().put("id", 53).put("type", "document").put("message", "Media")
            .put("documentUrl", "uploads/documents/invoice.pdf").put("documentName", "invoice.pdf"), "📄 invoice.pdf")
        compose.onNodeWithText("📄 invoice.pdf").performClick()
        // Tapping the document starts an ACTION_VIEW activity with the PDF type and the server URL
        // of the file.
        val viewer = shadowOf(appContext as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertTrue(viewer.data.toString().endsWith("/uploads/documents/invoice.pdf"))
    }
}
