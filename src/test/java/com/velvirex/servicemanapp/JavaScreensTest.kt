/*
 * Drives the View-based activities and adapters directly with Robolectric, outside Compose,
 * reading toasts, dialogs, permission requests and started intents from shadows. `start` builds an
 * activity and runs it through setup, and `started` pops the next intent that activity started, so
 * flows are followed by starting each screen from the previous screen's intent. The tests cover
 * sign-up validation and document upload, the password reset chain, the notification list, the
 * settings online switch and logout, mode selection, posting and viewing a story, and binding each
 * adapter's first item. The two tests that need the backend set it up themselves.
 */
package com.velvirex.servicemanapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.test.onAllNodesWithText
import androidx.recyclerview.widget.RecyclerView
import com.velvirex.servicemanapp.activities.*
import com.velvirex.servicemanapp.adapters.*
import com.velvirex.servicemanapp.models.*
import com.velvirex.servicemanapp.utils.WalletManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JavaScreensTest {
    @get:Rule
    val compose = AppRule()

    /**
     * `setup()` takes the activity through create, start, post-create, resume and visible, so its
     * views are ready to use.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(appContext, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * `requireViewById` throws if the id is missing, so a wrong layout fails at the click.
     */
    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /** The activity this one started last, by class. */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun signUpFormRefusesMissingFieldsAndShowsSuccessWithADocument() {
        val signUp = start(SignUpActivity::class.java)
        // With every field empty, the first check to fail is the full name.
        signUp.click(R.id.btnSignUp)
        assertEquals("Full Name is required", ShadowToast.getTextOfLatestToast())
        // Every text field is filled, so only the choices made in dialogs and the documents are
        // still missing.
        mapOf(R.id.etFullName to "Rahim Uddin", R.id.etMobileNumber to "01711223344", R.id.etEmail to "r@example.com",
            R.id.etIdNumber to "1234567890", R.id.etDay to "01", R.id.etMonth to "02", R.id.etYear to "1995",
            R.id.etVehicleNumber to "DHA-1234", R.id.etAddress to "Mirpur 2").forEach { (id, text) ->
            signUp.requireViewById<EditText>(id).setText(text)
        }
        signUp.click(R.id.btnSignUp)
        assertEquals("Gender selection is required", ShadowToast.getTextOfLatestToast())
        // Each row opens a dialog of radio buttons; the button whose text matches is clicked, and
        // `first` throws if no option has that text.
        for ((row, option) in listOf(R.id.rlGender to "Male", R.id.rlDivision to "Dhaka", R.id.rlCity to "Gazipur")) {
            signUp.click(row)
            val options = ShadowDialog.getLatestDialog().requireViewById<RadioGroup>(R.id.rgOptions)
            (0 until options.childCount).map { options.getChildAt(it) as RadioButton }.first { it.text == option }.performClick()
        }
        assertEquals("Male", signUp.requireViewById<TextView>(R.id.tvGender).text)
        signUp.click(R.id.btnSignUp)
        assertEquals("Please upload vehicle documents", ShadowToast.getTextOfLatestToast())

        signUp.click(R.id.btnUploadDocs)
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.llBrowseGallery).performClick()
        // Android 15 answers: the camera and the photos are granted, the old storage permission never is
        val asked = shadowOf(signUp).lastRequestedPermission
        val granted = asked.requestedPermissions.filter { it == Manifest.permission.CAMERA || it == Manifest.permission.READ_MEDIA_IMAGES }
        shadowOf(signUp.application).grantPermissions(*granted.toTypedArray())
        // The permission answer is delivered by hand, with one result per requested permission in
        // the same order, granted only for those in `granted`.
        signUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        // With the permissions answered, the gallery picker must have been started for a result.
        val pick = shadowOf(signUp).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A content URI returned as the pick result counts as an uploaded document.
        shadowOf(signUp).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/doc/1")))
        assertEquals("Document Uploaded", signUp.requireViewById<TextView>(R.id.btnUploadDocs).text)
        signUp.click(R.id.btnSignUp)
        // Clicking OK on the success dialog must finish the activity.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btnOk).performClick()
        assertTrue(signUp.isFinishing)
    }

    @Test
    fun passwordResetStepsLeadBackToTheLogin() {
        // Each pair names the screen expected next and the button that leaves it; the last step
        // must lead to `MainActivity`.
        val steps = listOf(
            ForgotPasswordActivity::class.java to R.id.btnSendCode,
            SecurityCodeMethodActivity::class.java to R.id.btnPhoneCall,
            EnterPhoneNumberActivity::class.java to R.id.btnSendCode,
            EnterCodeActivity::class.java to R.id.btnSubmit,
            ResetPasswordActivity::class.java to R.id.btnResetPassword,
            PasswordChangedActivity::class.java to R.id.btnBackToLogin)
        var next = Intent(appContext, ForgotPasswordActivity::class.java)
        for ((type, button) in steps) {
            // Checks that the previous screen's intent targets this step's class before starting
            // it.
            assertEquals(type.name, next.component!!.className)
            val screen = start(type, next)
            screen.click(button)
            next = screen.started()
        }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun notificationsListShowsItsItems() {
        val list = start(NotificationActivity::class.java).requireViewById<RecyclerView>(R.id.rvNotifications)
        assertEquals(4, list.adapter!!.itemCount)
        // The first row of the list is the parcel-ready item.
        assertEquals("Your assigned parcel is ready for pickup", (list.getChildAt(0) as TextView).text)
    }

    @Test
    fun settingsOnlineSwitchCallsTheStandInAndLogoutReturnsToTheApp() {
        val backend = pointAppAtBackend()
        val rider = loggedInRider(backend)
        val settings = start(SettingsActivity::class.java)
        settings.requireViewById<SwitchCompat>(R.id.switchNotification).performClick()
        // Waits until the backend records the rider as online after the switch is toggled.
        compose.waitFor { backend.users[rider.userId]!!.get("isOnline")?.asBoolean == true }
        assertEquals("You are now inactive", ShadowToast.getTextOfLatestToast())
        // A newly started `SettingsActivity` reads the switch state back as unchecked.
        assertTrue(!start(SettingsActivity::class.java).requireViewById<SwitchCompat>(R.id.switchNotification).isChecked)
        settings.click(R.id.btnLogout)
        assertEquals(MainActivity::class.java.name, settings.started().component!!.className)

        // the server refuses (the account is not active yet): the switch goes back
        loggedInRider(backend, status = "pending")
        val refused = start(SettingsActivity::class.java).requireViewById<SwitchCompat>(R.id.switchNotification)
        val before = refused.isChecked
        refused.performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "Could not update status" }
        // After the refusal, both the switch and the stored `is_active` flag keep their earlier
        // value.
        assertEquals(before, refused.isChecked)
        assertEquals(before, appContext.getSharedPreferences("service_man_prefs", 0).getBoolean("is_active", true))
    }

    @Test
    fun modeSelectionOpensHomeForAnActiveAccount() {
        val backend = pointAppAtBackend()
        loggedInRider(backend)
        val modes = start(ModeSelectionActivity::class.java)
        (modes.requireViewById<GridLayout>(R.id.gridServices).getChildAt(0) as ViewGroup).performClick()
        val home = modes.started()
        // The intent to Home carries `skip_login`, and launching it must go straight to the
        // greeting.
        assertTrue(home.getBooleanExtra("skip_login", false))
        launchApp(home)
        compose.waitForText("Hello, Test Rider")
    }

    @Test
    fun aPostedStoryOpensInTheStoryViewer() {
        val host = start(NotificationActivity::class.java)
        // A one-name `StoryAdapter` is put into a list hosted by any started activity.
        val stories = RecyclerView(host).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(host); adapter = StoryAdapter(host, listOf("Karim")) }
        host.setContentView(stories)
        // Running the main looper lays out the list so its children exist.
        ShadowLooper.idleMainLooper()
        // Child 0 opens the posting dialog; once the story is posted, it appears at position 1.
        stories.getChildAt(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<EditText>(R.id.etStoryText).setText("On my way")
        dialog.requireViewById<View>(R.id.btnPostStory).performClick()
        ShadowLooper.idleMainLooper()
        stories.getChildAt(1).performClick()
        // The viewer is started from the intent the story click produced.
        val viewer = start(StoryViewActivity::class.java, host.started())
        assertEquals("On my way", viewer.requireViewById<TextView>(R.id.tvStoryText).text)
        assertEquals(View.VISIBLE, viewer.requireViewById<FrameLayout>(R.id.flTextStoryContainer).visibility)
    }

    /** Creates and binds the first item of an adapter; answers its view. */
    private fun <VH : RecyclerView.ViewHolder> bind(adapter: RecyclerView.Adapter<VH>, parent: ViewGroup): View {
        // Uses the view type of position 0, so adapters with several row layouts create the
        // matching holder.
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        return holder.itemView
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun adaptersShowTheirItemsAndTheParcelChatButtonOpensTheChat() {
        val host = start(NotificationActivity::class.java)
        val parent = FrameLayout(host)
        var opened: Conversation? = null
        // The click listener records the conversation it was given, so the click can be checked
        // below.
        val chat = bind(ChatListAdapter(host, listOf(Conversation("501", "Karim Ahmed", "Hello", "10:30", 2)), ChatListAdapter.OnChatClickListener { opened = it }), parent)
        // An unread count of 2 is rendered as the badge text "2".
        assertEquals(listOf("Karim Ahmed", "Hello", "10:30", "2"), listOf(R.id.tvName, R.id.tvLastMessage, R.id.tvTime, R.id.tvUnreadBadge).map { chat.text(it) })
        chat.performClick()
        assertEquals("501", opened!!.userId)

        val sent = bind(ChatMessageAdapter(host, listOf(ChatMessage(content = "I am outside", timestamp = "10:31", isMine = true))), parent)
        assertEquals("I am outside", sent.text(R.id.tvMessage))
        assertEquals("10:31", sent.text(R.id.tvTime))

        // a voice note's player goes when it cannot play, and when the screen is left while it plays
        val notes = listOf("bad.m4a", "note.m4a").map { java.io.File(appContext.cacheDir, it).path }
        // The first file throws on data-source setup; the second plays as an 8000 ms clip.
        ShadowMediaPlayer.addException(DataSource.toDataSource(notes[0]), java.io.IOException("unplayable"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(notes[1]), ShadowMediaPlayer.MediaInfo(8000, 0))
        val voices = ChatMessageAdapter(host, notes.map { ChatMessage.createVoiceMessage(it, "10:32", true) })
        host.setContentView(RecyclerView(host).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(host); adapter = voices })
        ShadowLooper.idleMainLooper()
        val rows = host.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        // The private `mediaPlayer` field is read by reflection on every call, since it changes as
        // notes play and stop.
        val player = { ChatMessageAdapter::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(voices) }
        rows.getChildAt(0).requireViewById<View>(R.id.ivPlayPause).performClick()
        // A note that cannot be played leaves no player behind.
        assertEquals(null, player())
        rows.getChildAt(1).requireViewById<View>(R.id.ivPlayPause).performClick()
        assertTrue(player() != null)
        // Replacing the content view detaches the list while the second note plays; after 200 ms
        // of looper time the player must be released.
        host.setContentView(FrameLayout(host))
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(null, player())

        val loan = bind(LoanCardAdapter(listOf(LoanOffer("Bike Loan", "৳ 2,000/month", "9%", "12 months", "New"))), parent)
        assertEquals(listOf("Bike Loan", "৳ 2,000/month", "9%", "12 months"), listOf(R.id.tvLoanTitle, R.id.tvLoanEmi, R.id.tvLoanInterest, R.id.tvLoanDue).map { loan.text(it) })

        // The wallet is credited before binding, so the card shows the wallet's formatted balance.
        WalletManager.getInstance(host).credit(1500.0, "Top Up", "bKash", "01711223344")
        val card = bind(VirtualCardAdapter(listOf(VirtualCard("Visa", "", "4111 1111 1111 1234", "12/29", "123", R.color.primary_orange)), null), parent)
        assertEquals(WalletManager.getInstance(host).getFormattedBalance(), card.text(R.id.tvCardBalance))
        assertEquals("Visa", card.text(R.id.tvCardType))

        // The status "pending" is shown capitalised as "Pending".
        val parcel = bind(ParcelAdapter(listOf(ParcelItem(status = "pending")), null), parent)
        assertEquals("Pending", parcel.text(R.id.tvStatus))
        parcel.requireViewById<View>(R.id.btnChatUser).performClick()
        // The parcel's chat button must start `MainActivity` with `open_chat` set.
        val chatIntent = host.started()
        assertEquals(MainActivity::class.java.name, chatIntent.component!!.className)
        assertTrue(chatIntent.getBooleanExtra("open_chat", false))
    }
}
