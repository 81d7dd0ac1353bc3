/*
 * Holds the state of one chat screen with a single partner and keeps it in step with the shared
 * socket. Incoming socket events and the user's own actions both end up replacing the message list
 * in _messages, which the screen reads directly or through the date grouping. The socket listeners
 * are attached in init through listen, which records each pair so onCleared can detach exactly
 * those. Until initChat runs, partnerId is empty, so partner-specific events only match payloads
 * whose id is also empty. Voice recording and playback keep their MediaRecorder, MediaPlayer and
 * Timer objects as fields and publish progress through state flows, and one-off UI actions go out
 * on the effect flow.
 */
package com.velvirex.servicemanapp.ui.chat

import android.app.Application
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.LoudnessEnhancer
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.models.ChatMessage
import com.velvirex.servicemanapp.models.MessageReaction
import com.velvirex.servicemanapp.utils.VelvirexMediaStore
import com.velvirex.servicemanapp.utils.CallTypes
import com.velvirex.servicemanapp.utils.ChatUtils
import com.velvirex.servicemanapp.utils.SocketManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import io.socket.emitter.Emitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Extends AndroidViewModel so it can reach the Application for preferences, files, the download
 * service and starting activities without holding an Activity.
 */
class ServiceManChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One-off actions for the screen, sent on a SharedFlow with no replay and no buffer. An effect
     * emitted while nothing collects is dropped, and with a collector present emit suspends until
     * the effect is taken.
     */
    sealed class ChatEffect {
        object NavigateBack : ChatEffect()
        /**
         * initiateCall is the only code here that builds this effect, and it always passes null
         * for partnerImage.
         */
        data class NavigateToCall(val roomId: String, val type: String, val partnerId: String, val partnerName: String, val partnerImage: String?, val partnerType: String) : ChatEffect()
        data class ShowToast(val message: String) : ChatEffect()
    }

    /**
     * Read once at construction. myId and myName fall back to fixed strings when nothing is
     * stored, and later changes to these preferences are not seen by this instance.
     */
    private val mainPrefs = application.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
    internal val myId: String = mainPrefs.getString("user_id", "me") ?: "me"
    internal val myName: String = mainPrefs.getString("user_name", "Service Man") ?: "Service Man"

    /**
     * Internal visibility lets other code in the module reach it. Every change in this class
     * replaces the whole list through update or assignment, so the StateFlow sees a new value.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messagesList: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /**
     * Shared while collected. WhileSubscribed(5000) keeps the upstream alive for five seconds
     * after the last collector leaves, so a quick configuration change does not restart it, and
     * emptyList is the value before the first emission.
     */
    val groupedMessages: StateFlow<List<ChatMessage>> = DateGroupedMessages(_messages)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Set by initChat. The socket listeners compare incoming sender and user ids against
     * partnerId.
     */
    var partnerName: String = "User"
    var partnerId: String = ""
    var partnerType: String = "user"
    var currentOrderId: String? = null

    private val _isPartnerOnline = MutableStateFlow(false)
    val isPartnerOnline: StateFlow<Boolean> = _isPartnerOnline.asStateFlow()

    private val _partnerLastSeen = MutableStateFlow("")
    val partnerLastSeen: StateFlow<String> = _partnerLastSeen.asStateFlow()

    private val _isPartnerTyping = MutableStateFlow(false)
    val isPartnerTyping: StateFlow<Boolean> = _isPartnerTyping.asStateFlow()

    // State Management
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    /**
     * Elapsed recording time in milliseconds, raised by 1000 on each tick of recordingTimer.
     */
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()
    /**
     * Id of the voice message loaded in mediaPlayer, or null. playAudio compares it with the
     * tapped message to choose between pausing or resuming and loading a new clip.
     */
    private val _playingMessageId = MutableStateFlow<Long?>(null)
    val playingMessageId: StateFlow<Long?> = _playingMessageId.asStateFlow()
    private val _isAudioPlaying = MutableStateFlow(false)
    val isAudioPlaying: StateFlow<Boolean> = _isAudioPlaying.asStateFlow()
    /**
     * Fraction from 0 to 1 of the current clip. For example, 15000 ms into a 60000 ms clip gives
     * 0.25.
     */
    private val _playbackProgress = MutableStateFlow(0f)
    val playbackProgress: StateFlow<Float> = _playbackProgress.asStateFlow()
    /**
     * Latest recorder peak, scaled to the range 0 to 1.
     */
    private val _amplitude = MutableStateFlow(0f)
    val amplitude: StateFlow<Float> = _amplitude.asStateFlow()
    /**
     * Always 28 bars. Each amplitude tick drops the oldest bar and appends the newest, with 0.15
     * as the floor so silent bars stay visible. stopRecording resets the flow to this same
     * starting list.
     */
    private val _amplitudeHistory = MutableStateFlow<List<Float>>(List(28) { 0.15f })
    val amplitudeHistory: StateFlow<List<Float>> = _amplitudeHistory.asStateFlow()
    /**
     * Message being replied to. sendMessage reads it and then clears it.
     */
    private val _replyingTo = MutableStateFlow<ChatMessage?>(null)
    val replyingTo: StateFlow<ChatMessage?> = _replyingTo.asStateFlow()

    private val _effect = MutableSharedFlow<ChatEffect>()
    val effect: SharedFlow<ChatEffect> = _effect.asSharedFlow()

    // Player & Recorder
    private var mediaPlayer: MediaPlayer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    
    private var mediaRecorder: MediaRecorder? = null
    private var audioFilePath: String? = null
    /**
     * Each Timer runs its tasks on its own background thread. A cancelled Timer cannot be
     * scheduled again, so each start creates a new one.
     */
    private var recordingTimer: Timer? = null
    private var amplitudeTimer: Timer? = null
    private var playbackTimer: Timer? = null

    // Listeners this view model adds to the shared socket; they go when it is cleared
    private val socketListeners = mutableListOf<Pair<String, Emitter.Listener>>()

    /**
     * Registers the listener on the shared SocketManager and remembers the pair. onCleared can
     * then call off with the same listener object, whereas a listener added directly with on would
     * stay attached after this view model is gone.
     */
    private fun listen(event: String, listener: Emitter.Listener) {
        socketListeners += event to listener
        SocketManager.getInstance().on(event, listener)
    }

    /**
     * Listeners are attached at construction, before initChat sets partnerId. Each listener
     * filters by partnerId when its event arrives, not when it is registered.
     */
    init {
        setupSocket()
    }

    /**
     * Prepares the screen for one partner. It stores the partner details, clears the local unread
     * count, launches InjectOrderCard with the order id and this view model, and then asks the
     * server for the partner's status. The answer arrives through the user_status listener.
     * partnerType is normalised through CallTypes.canonical before it is stored and sent.
     */
    fun initChat(name: String, id: String, orderId: String? = null, partnerType: String = "user") {
        partnerName = name
        partnerId = id
        this.partnerType = CallTypes.canonical(partnerType)
        currentOrderId = orderId

        markReadLocal(id)

        viewModelScope.launch(block = InjectOrderCard(orderId, this))

        SocketManager.getInstance().emit("check_user_status", JSONObject().apply {
            put("userId", partnerId)
            // The qualifier is needed because the bare name would resolve to the function
            // parameter partnerType, which is the value before canonical.
            put("userType", this@ServiceManChatViewModel.partnerType)
        })
    }

    private fun setupSocket() {
        run {
            listen("receive_message") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@listen
                // Accepts either senderId or from as the sender key, and senderId wins when both
                // are present. Messages from anyone other than the current partner are ignored.
                val sender = data.optString("senderId", data.optString("from", ""))
                
                if (sender == partnerId) {
                    val newMsg = ChatMessage().apply {
                        // Without an id in the payload, the local clock in milliseconds is used as
                        // the id.
                        id = data.optLong("id", System.currentTimeMillis())
                        content = data.optString("message", data.optString("content", ""))
                        // The fallback timestamp is the current time in UTC, written with the same
                        // pattern that sendMessage and sendMediaMessage use.
                        timestamp = data.optString("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                        isMine = false
                        val t = data.optString("type", "text")
                        type = t
                        // optString returns an empty string for a missing key, so these fields may
                        // be empty rather than null. The flags below treat blank and null alike.
                        imageUrl = data.optString("imageUrl")
                        voicePath = data.optString("voicePath")
                        videoPath = data.optString("videoPath")
                        documentUrl = data.optString("documentUrl")
                        documentName = data.optString("documentName").ifBlank { null }
                        duration = data.optString("duration")
                        // Each flag is set when its path is present or when type names it. A
                        // payload with an imageUrl and type voice therefore ends up with both
                        // isImage and isVoice true.
                        isImage = !imageUrl.isNullOrBlank() || t == "image"
                        isVoice = !voicePath.isNullOrBlank() || t == "voice"
                        isVideo = !videoPath.isNullOrBlank() || t == "video"
                        isDocument = !documentUrl.isNullOrBlank() || t == "document"
                    }
                    // Received messages are appended at the end, and a message from the partner
                    // also clears the typing indicator.
                    _messages.update { it + newMsg }
                    _isPartnerTyping.value = false
                }
            }
            
            listen("user_status") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@listen
                if (data.optString("userId") == partnerId) {
                    val status = data.optString("status")
                    // Any status other than exactly online counts as offline.
                    _isPartnerOnline.value = status == "online"
                    val lastSeenStr = data.optString("lastSeen")
                    _partnerLastSeen.value = ChatUtils.formatLastSeen(lastSeenStr)
                }
            }
            
            listen("user_typing") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@listen
                if (data.optString("userId") == partnerId) {
                    // isTyping defaults to false when the key is absent.
                    _isPartnerTyping.value = data.optBoolean("isTyping", false)
                }
            }

            listen("message_reaction") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@listen
                // Uses the same toggle rule as the user's own reactions. There is no partnerId
                // check here, so the matching is by message id alone.
                applyReaction(data.optLong("messageId"), data.optString("userId"), data.optString("emoji"))
            }

            listen("message_deleted") { args ->
                val data = args[0] as JSONObject
                val messageId = data.optLong("messageId")
                // forEveryone defaults to true when absent. True blanks the message in place, and
                // false removes it from this list.
                val forEveryone = data.optBoolean("forEveryone", true)
                if (forEveryone) {
                    applyDeleteLocal(messageId, forEveryone = true)
                } else {
                    applyDeleteLocal(messageId, forEveryone = false)
                }
            }
        }
    }

    /**
     * Sends a text message optimistically. It appends the message with status sending, clears the
     * reply selection, and then emits over the socket in a coroutine, marking the message sent, or
     * failed if emit throws. The millisecond id is reused in the payload and is how the status
     * updates find the message.
     */
    fun sendMessage(text: String) {
        if (text.isBlank()) return
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val newId = System.currentTimeMillis()
        val replyToMsg = _replyingTo.value
        
        val newMsg = ChatMessage(content = text, timestamp = timestamp, isMine = true).apply {
            id = newId; status = "sending"; replyToId = replyToMsg?.id
            // replyToName is You when replying to one's own message and the partner's name
            // otherwise. With no reply selected, replyToName still gets partnerName while
            // replyToId and replyToMessage stay null.
            replyToMessage = replyToMsg?.content; replyToName = if (replyToMsg?.isMine == true) "You" else partnerName
        }
        _messages.update { it + newMsg }
        // The selection is cleared before the coroutine runs, and the payload uses the value
        // already captured in replyToMsg.
        _replyingTo.value = null
        
        viewModelScope.launch {
            try {
                val payload = JSONObject().apply {
                    put("id", newId); put("to", partnerId); put("fromId", myId); put("message", text)
                    put("type", "text"); put("senderName", myName)
                    if (replyToMsg != null) { put("replyToId", replyToMsg.id); put("replyToMessage", replyToMsg.content) }
                }
                SocketManager.getInstance().emit("send_message", payload)
                // Sent here means emit returned without throwing, not that the server confirmed
                // anything. copy creates a new object, so the StateFlow sees a changed list.
                _messages.update { list -> list.map { if (it.id == newId) it.copy(status = "sent") else it } }
            } catch (e: Exception) {
                _messages.update { list -> list.map { if (it.id == newId) it.copy(status = "failed") else it } }
            }
        }
    }

    /**
     * Any unknown type string is stored as DOCUMENT, but the original type string is still what
     * gets passed to sendMediaMessage.
     */
    fun sendMediaFromUri(uri: Uri, type: String) {
        val kind = when (type) {
            "image" -> VelvirexMediaStore.Kind.IMAGE
            "video" -> VelvirexMediaStore.Kind.VIDEO
            "voice" -> VelvirexMediaStore.Kind.VOICE
            else -> VelvirexMediaStore.Kind.DOCUMENT
        }
        viewModelScope.launch {
            // When the copy returns null, nothing is added to the list and no message is shown.
            val persisted = VelvirexMediaStore.copyFromUri(getApplication(), uri, kind) ?: return@launch
            sendMediaMessage(persisted, type)
        }
    }

    fun sendMultipleImages(uris: List<Uri>) {
        // Each Uri gets its own coroutine and its own message.
        uris.forEach { sendMediaFromUri(it, "image") }
    }

    /**
     * Compresses the bitmap as JPEG at quality 90 into a new image file on the IO dispatcher. It
     * then switches to Main and runs SendImageFile with this view model and the file.
     */
    fun sendBitmap(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            val file = VelvirexMediaStore.newFile(getApplication(), VelvirexMediaStore.Kind.IMAGE, "jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            withContext(Dispatchers.Main, SendImageFile(this@ServiceManChatViewModel, file))
        }
    }

    /**
     * Adds a local media message at once, with its paths pointing at the file on disk, and then
     * launches UploadAndSendMedia with the type, file, view model, message and id. content is
     * always Media, and the flag and path field that get set follow type. For voice, the duration
     * is read from the file on the calling thread before the message is shown.
     */
    fun sendMediaMessage(file: File, type: String) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val newId = System.currentTimeMillis()
        val newMsg = ChatMessage(content = "Media", timestamp = timestamp, isMine = true).apply {
            id = newId; status = "sending"; this.type = type; localPath = file.absolutePath
            when (type) {
                "image" -> { isImage = true; imageUrl = localPath }
                "video" -> { isVideo = true; videoPath = localPath }
                "voice" -> { isVoice = true; voicePath = localPath; duration = ChatUtils.formatDuration(ChatUtils.getAudioDuration(localPath)) }
                "document" -> { isDocument = true; documentUrl = localPath; documentName = file.name }
            }
        }
        _messages.update { it + newMsg }
        viewModelScope.launch(block = UploadAndSendMedia(type, file, this, newMsg, newId))
    }

    fun startRecording() {
        val app = getApplication<Application>()
        // The output file is created before the recorder. A failed start therefore still leaves
        // its path in audioFilePath, but stopRecording then sees no recorder and sends nothing.
        val out = VelvirexMediaStore.newFile(app, VelvirexMediaStore.Kind.VOICE, "m4a")
        audioFilePath = out.absolutePath
        
        try {
            // From API 31 (S) the constructor that takes a Context is used. Older versions only
            // have the no-argument one.
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()
            // The calls run in the order MediaRecorder requires: source, format, encoder, output
            // file, prepare and start. Any exception from this sequence lands in the catch below.
            mediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(audioFilePath)
                prepare(); start()
            }
            _isRecording.value = true
            _recordingDuration.value = 0L
            
            recordingTimer?.cancel()
            recordingTimer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    // Adds 1000 each second after a one-second delay, so the value is three
                    // seconds later 3000.
                    override fun run() { _recordingDuration.value += 1000 }
                }, 1000, 1000)
            }
            
            amplitudeTimer?.cancel()
            amplitudeTimer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        try {
                            // maxAmplitude returns the peak since the previous call, so each 100
                            // ms tick reads a fresh peak.
                            val amp = mediaRecorder?.maxAmplitude?.toFloat() ?: 0f
                            // Divides by 32767, the largest 16-bit sample value. For example, a
                            // peak of 16384 gives about 0.5.
                            val normalizedAmp = (amp / 32767f).coerceIn(0f, 1.0f)
                            _amplitude.value = normalizedAmp
                            
                            _amplitudeHistory.update { newList ->
                                newList.drop(1) + normalizedAmp.coerceAtLeast(0.15f)
                            }
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }, 100, 100)
            }
        } catch (e: Exception) {
            // On any failure the recorder is released and set to null so stopRecording treats the
            // attempt as nothing recorded. The timers are not running, because they are only
            // started after start succeeds.
            _isRecording.value = false
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }

    fun stopRecording(shouldSend: Boolean) {
        _isRecording.value = false
        recordingTimer?.cancel()
        amplitudeTimer?.cancel()
        
        // recorded starts true only when a recorder exists. It turns false when stop throws, which
        // MediaRecorder does when it has captured no valid data.
        var recorded = mediaRecorder != null
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            recorded = false // too short: the file holds no sound
        }
        mediaRecorder?.release()
        mediaRecorder = null
        
        val path = audioFilePath
        // Three outcomes: send the file, show the too-short toast when sending was asked for but
        // nothing usable exists, or discard silently when shouldSend is false, as on cancel and in
        // onCleared.
        if (shouldSend && path != null && recorded) {
            sendMediaMessage(File(path), "voice")
        } else if (shouldSend) {
            viewModelScope.launch { _effect.emit(ChatEffect.ShowToast("Recording too short")) }
        }
        // Resets the recording state so the next startRecording begins from a clean state and the
        // waveform shows its resting bars.
        audioFilePath = null
        _amplitude.value = 0f
        _amplitudeHistory.value = List(28) { 0.15f }
    }

    /**
     * Tapping the message already loaded toggles between pause and resume without reloading. Any
     * other message stops the current clip and plays the new one from the start.
     */
    fun playAudio(message: ChatMessage) {
        // Messages without an id cannot be played.
        val msgId = message.id ?: return
        if (_playingMessageId.value == msgId && mediaPlayer != null) {
            if (mediaPlayer?.isPlaying == true) { mediaPlayer?.pause(); _isAudioPlaying.value = false }
            else { mediaPlayer?.start(); _isAudioPlaying.value = true }
            return
        }

        // resolvePlayablePath chooses between the local file and voicePath. A null result returns
        // before stopAudio, so a clip already playing keeps playing.
        val path = VelvirexMediaStore.resolvePlayablePath(message.localPath, message.voicePath, "voice") ?: return
        stopAudio()
        
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                // Paths starting with http are loaded as URLs through the Uri overload, and all
                // others as file paths.
                if (path.startsWith("http")) {
                    setDataSource(getApplication<Application>(), Uri.parse(path))
                } else {
                    setDataSource(path)
                }
                // prepare is synchronous, so for a remote URL it blocks the calling thread while
                // the stream buffers. The enhancer is attached after prepare and before start.
                prepare()
                attachVoiceLoudnessBoost(this, isPeerMessage = !message.isMine)
                start()
            }
            _playingMessageId.value = msgId
            _isAudioPlaying.value = true
            // On completion, stopAudio resets everything, so the progress returns to 0 when a clip
            // ends.
            mediaPlayer?.setOnCompletionListener { stopAudio() }
            startPlaybackTimer()
        } catch (e: Exception) { 
            Log.e("ServiceManChatVM", "Playback failed", e) 
            stopAudio() // releases the player that could not play
        }
    }

    /**
     * Samples the position every 50 ms on a timer thread. It only writes while the player is
     * playing and the duration is known, so a paused clip keeps its last fraction.
     */
    private fun startPlaybackTimer() {
        playbackTimer?.cancel()
        playbackTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    try {
                        mediaPlayer?.let { mp ->
                            if (mp.isPlaying && mp.duration > 0) {
                                // For example, 1500 ms into a 6000 ms clip gives 0.25.
                                _playbackProgress.value = mp.currentPosition.toFloat() / mp.duration
                            }
                        }
                    } catch (e: IllegalStateException) {
                        // the player was stopped and released meanwhile
                    }
                }
            }, 50, 50)
        }
    }

    /**
     * Cancels the timer, releases the enhancer before the player whose session it uses, then
     * releases the player and resets the playback flows. Each step handles null, so it also runs
     * when nothing is playing.
     */
    fun stopAudio() {
        playbackTimer?.cancel()
        releaseLoudnessEnhancer()
        mediaPlayer?.release()
        mediaPlayer = null
        _isAudioPlaying.value = false
        _playingMessageId.value = null
        _playbackProgress.value = 0f
    }

    /**
     * Raises playback loudness through a LoudnessEnhancer on the player's audio session: 1200
     * millibels (12 dB) for the partner's messages and 600 (6 dB) for one's own. Any earlier
     * enhancer is released first, and if the effect cannot be created the clip plays without it.
     */
    private fun attachVoiceLoudnessBoost(player: MediaPlayer, isPeerMessage: Boolean) {
        releaseLoudnessEnhancer()
        try {
            val sessionId = player.audioSessionId
            loudnessEnhancer = LoudnessEnhancer(sessionId).apply {
                setTargetGain(if (isPeerMessage) 1200 else 600) // millibels
                enabled = true
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Disables and releases the effect, then always sets the field to null, even if release threw.
     */
    private fun releaseLoudnessEnhancer() {
        try {
            loudnessEnhancer?.apply {
                enabled = false
                release()
            }
        } catch (e: Exception) {
            // ignore
        }
        loudnessEnhancer = null
    }

    /**
     * progress is a fraction of the duration, so 0.5 on a 40000 ms clip seeks to 20000 ms. The
     * flow is set at once instead of waiting for the next timer tick, and nothing happens when no
     * player is loaded.
     */
    fun seekAudio(progress: Float) {
        mediaPlayer?.let { mp ->
            val target = (mp.duration * progress).toInt()
            mp.seekTo(target)
            _playbackProgress.value = progress
        }
    }

    /**
     * Sends this user's id, the partner's id and the typing flag.
     */
    fun sendTypingStatus(isTyping: Boolean) {
        SocketManager.getInstance().emit("user_typing", JSONObject().apply {
            put("userId", myId); put("partnerId", partnerId); put("isTyping", isTyping)
        })
    }

    /**
     * For everyone: tells the server with the sender and receiver ids, then blanks the message
     * locally. For me only: drops the message from this list and sends nothing.
     */
    fun deleteMessage(id: Long, forEveryone: Boolean) {
        if (forEveryone) {
            SocketManager.getInstance().emit("delete_message", JSONObject().apply {
                put("messageId", id); put("forEveryone", true)
                put("senderId", myId); put("receiverId", partnerId)
            })
            applyDeleteLocal(id, forEveryone = true)
        } else {
            applyDeleteLocal(id, forEveryone = false)
        }
    }

    /**
     * Blanking keeps the message in place with its id, time and reactions, but turns it into the
     * plain text This message was deleted and clears every media flag and path. The local-only
     * delete filters the message out by id.
     */
    private fun applyDeleteLocal(id: Long, forEveryone: Boolean) {
        _messages.update { list ->
            if (forEveryone) {
                list.map {
                    if (it.id == id) {
                        // The also block changes the fresh copy, not the object held by the
                        // earlier list.
                        it.copy(
                            content = "This message was deleted",
                            type = "text"
                        ).also { m ->
                            m.isImage = false
                            m.isVoice = false
                            m.isVideo = false
                            m.isDocument = false
                            m.imageUrl = null
                            m.voicePath = null
                            m.videoPath = null
                            m.documentUrl = null
                        }
                    } else {
                        it
                    }
                }
            } else {
                list.filter { it.id != id }
            }
        }
    }

    /**
     * Creates a random room id and emits the navigation effect first so the call screen opens. It
     * then emits initiate_call with caller and callee objects, the call type, the room id and the
     * caller name.
     */
    fun initiateCall(type: String) {
        val roomId = UUID.randomUUID().toString()
        val pt = CallTypes.canonical(partnerType)
        viewModelScope.launch {
            _effect.emit(
                ChatEffect.NavigateToCall(roomId, type, partnerId, partnerName, null, pt)
            )
            val payload = JSONObject().apply {
                put("from", JSONObject().apply { put("id", myId); put("type", "rider") })
                put("to", JSONObject().apply { put("id", partnerId); put("type", pt) })
                put("type", type); put("roomId", roomId); put("callerName", myName)
            }
            SocketManager.getInstance().emit("initiate_call", payload)
        }
    }

    /**
     * Resends the message's content and media fields to targetId with a new millisecond id,
     * without adding anything to this chat's list. JSONObject.put with a null value removes the
     * key, so absent media fields are left out of the payload.
     */
    fun forwardMessage(message: ChatMessage, targetId: String) {
        val payload = JSONObject().apply {
            put("id", System.currentTimeMillis()); put("to", targetId); put("fromId", myId); put("senderName", myName)
            put("message", message.content); put("type", message.type ?: "text")
            put("imageUrl", message.imageUrl); put("videoPath", message.videoPath); put("voicePath", message.voicePath)
            put("documentUrl", message.documentUrl); put("documentName", message.documentName); put("duration", message.duration)
        }
        SocketManager.getInstance().emit("send_message", payload)
        viewModelScope.launch { _effect.emit(ChatEffect.ShowToast("Message forwarded")) }
    }

    /**
     * Applies the reaction locally first, then sends it through the socket with the partner as the
     * receiver.
     */
    fun toggleReaction(message: ChatMessage, emoji: String) {
        val msgId = message.id ?: return
        applyReaction(msgId, myId, emoji)
        SocketManager.getInstance().emit("message_reaction", JSONObject().apply {
            put("messageId", msgId); put("emoji", emoji); put("userId", myId); put("receiverId", partnerId)
        })
    }

    /**
     * Each user keeps at most one reaction per message. Sending the same emoji again removes it, a
     * different emoji replaces it, and a first reaction is added. For example, a heart from user A
     * on a message with A's thumbs-up ends with only A's heart.
     */
    private fun applyReaction(msgId: Long, userId: String, emoji: String) {
        _messages.update { list ->
            list.map { m ->
                if (m.id == msgId) {
                    val currentReactions = m.reactions.toMutableList()
                    val existing = currentReactions.find { it.userId == userId }
                    if (existing != null) {
                        currentReactions.remove(existing)
                        if (existing.emoji != emoji) currentReactions.add(MessageReaction(userId, emoji))
                    } else currentReactions.add(MessageReaction(userId, emoji))
                    m.copy(reactions = currentReactions)
                } else m
            }
        }
    }

    /**
     * Toggles a heart through the same path as any other reaction.
     */
    fun toggleHeartReaction(message: ChatMessage) = toggleReaction(message, "❤️")

    /**
     * Only empties the local list. Nothing is sent to the server.
     */
    fun clearChat() { _messages.value = emptyList() }
    fun setReplyTo(message: ChatMessage) { _replyingTo.value = message }
    fun clearReplyTo() { _replyingTo.value = null }

    /**
     * Acts only when the stored unread count for this user is above zero: it resets the count to 0
     * and sends mark_read. Opening an already-read chat therefore emits nothing.
     */
    private fun markReadLocal(userId: String) {
        val prefs = getApplication<Application>().getSharedPreferences("chat_list_prefs", Context.MODE_PRIVATE)
        if (prefs.getInt("unread_$userId", 0) > 0) {
            prefs.edit().putInt("unread_$userId", 0).apply()
            SocketManager.getInstance().emit("mark_read", JSONObject().apply {
                put("userId", myId)
                put("partnerId", userId)
            })
        }
    }

    /**
     * Takes the path from the first media flag that is set, in the order image, video, voice,
     * document. It then builds the full URL and only continues when that URL starts with http.
     */
    fun downloadMedia(message: ChatMessage) {
        val path = when {
            message.isImage -> message.imageUrl
            message.isVideo -> message.videoPath
            message.isVoice -> message.voicePath
            message.isDocument -> message.documentUrl
            else -> null
        } ?: return
        
        val fullUrl = ChatUtils.getFullMediaUrl(path)
        if (!fullUrl.startsWith("http")) return

        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                // The file is saved in the public Downloads folder under a name built from the
                // current milliseconds, with no extension. The notification stays visible after
                // the download completes.
                val request = DownloadManager.Request(Uri.parse(fullUrl))
                    .setTitle("Vast Media Download")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Vast_${System.currentTimeMillis()}")
                
                val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                // This only means the request was queued. The outcome of the download itself is
                // not tracked here.
                _effect.emit(ChatEffect.ShowToast("Download started"))
            } catch (e: Exception) { 
                _effect.emit(ChatEffect.ShowToast("Download failed")) 
            }
        }
    }

    /** Sends a failed message again, as a new message in its place. */
    fun retryMessage(message: ChatMessage) {
        // Removes the failed entry, then sets the reply selection to the message it replied to.
        // That lookup runs after the removal and gives null when the message is gone or replyToId
        // is null. It then sends the text and restores the selection the user had.
        val text = message.content ?: return
        _messages.update { list -> list.filter { it.id != message.id } }
        // it keeps its own reply, and the reply being written stays selected
        val selected = _replyingTo.value
        // sendMessage reads _replyingTo and clears it, which is why the user's own selection is
        // saved and put back around the call.
        _replyingTo.value = _messages.value.find { it.id == message.replyToId }
        sendMessage(text)
        _replyingTo.value = selected
    }

    /** Hands a media file to a viewer app: the local copy through the FileProvider, otherwise its server URL. */
    fun openMedia(message: ChatMessage) {
        val app = getApplication<Application>()
        // Takes the first non-blank value of documentUrl, videoPath, imageUrl and voicePath. This
        // path supplies the MIME type even when the local file is the one opened.
        val path = listOf(message.documentUrl, message.videoPath, message.imageUrl, message.voicePath).firstOrNull { !it.isNullOrBlank() } ?: return
        val local = message.localPath?.let(::File)?.takeIf { it.exists() }
        // The authority is the package name plus .fileprovider, which has to match the provider
        // declared for the app.
        val uri = if (local != null) FileProvider.getUriForFile(app, app.packageName + ".fileprovider", local)
            else Uri.parse(ChatUtils.getFullMediaUrl(path))
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.').lowercase()) ?: "*/*"
        // NEW_TASK is needed because the activity starts from the Application context. The read
        // grant lets the viewer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { app.startActivity(intent) } catch (e: ActivityNotFoundException) {
            viewModelScope.launch { _effect.emit(ChatEffect.ShowToast("No app can open this file")) }
        }
    }

    /**
     * Detaches exactly the listeners this instance added, then releases the player and recorder.
     * stopRecording(false) discards any recording in progress without sending it.
     */
    override fun onCleared() {
        super.onCleared()
        socketListeners.forEach { (event, listener) -> SocketManager.getInstance().off(event, listener) }
        stopAudio()
        stopRecording(false)
    }
}
