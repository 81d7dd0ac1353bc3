/*
 * Runs one audio or video call screen for the room named in the launch intent. It sets up audio
 * routing, builds a WebRTC client on a shared EGL context, and relays offers, answers and ICE
 * candidates through the shared socket as "webrtc_signal" events filtered by room id. onCreate
 * fixes the order: audio, views, client, then the permission check, which leads to startCall,
 * where the caller sends an offer and the callee sends "media_ready" after 250 ms. Socket
 * listeners are kept in fields so onDestroy can detach those exact instances. Picture-in-picture
 * keeps the call running when the user leaves; the peer connection is closed only by endCall or
 * when the activity finishes.
 */
package com.velvirex.servicemanapp.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.services.CallForegroundService;
import com.velvirex.servicemanapp.utils.CallManager;
import com.velvirex.servicemanapp.utils.CallTypes;
import com.velvirex.servicemanapp.utils.IncomingCallRouter;
import com.velvirex.servicemanapp.utils.ProximityManager;
import com.velvirex.servicemanapp.utils.SocketManager;
import com.velvirex.servicemanapp.utils.WebRTCClient;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Receives stream, SDP, ICE and audio-level callbacks from the client it creates in setupWebRTC;
 * every view change made inside those callbacks is wrapped in runOnUiThread.
 */
public class ActiveCallActivity extends AppCompatActivity implements WebRTCClient.WebRTCListener,
        WebRTCClient.AudioLevelListener {

    private static final String TAG = "ActiveCallActivity";
    /**
     * Matched in onRequestPermissionsResult so only the result of this activity's own request
     * starts or abandons the call.
     */
    private static final int PERMISSION_REQUEST_CODE = 1003;

    private AudioManager audioManager;
    private EglBase eglBase;
    private SurfaceViewRenderer localVideoView, remoteVideoView;
    private TextView tvCallerName, tvTimer, tvCallStatus;

    private ImageView ivEndCallAudio, ivEndCallVideo;
    private ImageView ivMute, ivSpeaker, ivVideo;
    private ImageView ivKeypad, ivAddCall, ivHold, ivSwitchCamera, ivChat, ivPipFlipCamera;
    private ImageView ivPipClose, ivPipSettings;
    private View ivSelfPreviewSmall, llPipChrome, llVideoControlBar;
    /**
     * Offset between the preview's position and the raw touch point, captured on ACTION_DOWN so
     * the view keeps the same spot under the finger while it is dragged.
     */
    private float dX, dY;
    /**
     * Built only on API 26+ in setupAudio; releaseAudio abandons it and onRemoteAudioReady
     * requests focus with it again.
     */
    private AudioFocusRequest audioFocusRequest;

    private View rlAudioUI, rlVideoUI;

    // Siri Animation views
    private View vPulse1, vPulse2, vPulse3;

    private WebRTCClient webRTCClient;
    /**
     * These listener fields let onDestroy remove these exact instances rather than every handler
     * on the event.
     */
    private Emitter.Listener webrtcListener;
    private Emitter.Listener callEndedListener;
    private Emitter.Listener incomingCallListener;
    private ProximityManager proximityManager;

    private String roomId, displayName, callType, receiverId, receiverType;
    private boolean isCaller;
    /**
     * Static so other code can test for a live call screen without a reference; it is true from
     * onCreate until onDestroy, including the brief run when the room id is missing.
     */
    public static boolean isActive = false;

    private boolean isMuted = false;
    /**
     * Seeded from callType by updateUIForMode and flipped by toggleVideo; it drives the video
     * button tint.
     */
    private boolean isVideoEnabled = false;
    private boolean isSpeakerOn = false;
    /**
     * Set by startTimer, and one of the gates in canEnterPictureInPicture.
     */
    private boolean isAccepted = false;
    /**
     * Mirrors the picture-in-picture state through applyPipChrome; while true, tapping the
     * self-preview does not flip the camera.
     */
    private boolean isMinimalOn = false;

    /**
     * elapsedRealtime base shared by the on-screen timer and the duration sent in endCall; it
     * stays 0 until startTimer runs.
     */
    private long startTime = 0;
    /**
     * Main-looper handler that carries both the timer ticks and the delayed media_ready send;
     * onDestroy clears all of its pending callbacks at once.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;

    /**
     * When true the local track renders into remoteVideoView and the remote track into
     * localVideoView; updateMirroringState reads it to choose which view is mirrored and on top.
     */
    private boolean isViewsSwapped = false;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    /**
     * Updated only from a successful camera switch; only the view that shows the local track is
     * mirrored while this is true.
     */
    private boolean isFrontCamera = true;

    // Lifecycle: Only tear down the call when the user explicitly hangs up (or
    // the remote ends). Backgrounding / entering PiP must NOT call endCall().
    private boolean userEndedCall = false;

    /**
     * The dp radius is converted to pixels once with the current density, for example 24 dp at
     * density 2.0 gives 48 px. The outline reads width and height each time it is asked, so the
     * rounded rect follows resizes, and clipToOutline clips the rendered content to it. A radius
     * of 0 still clips to the view's bounds.
     */
    private void applyRoundedCorners(View view, float radiusDp) {
        final float radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radiusDp, getResources().getDisplayMetrics());

        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0,
                        view.getWidth(),
                        view.getHeight(),
                        radius);
            }
        });

        view.setClipToOutline(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show over lockscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27+ these activity calls show the screen over the lock screen and wake the
            // display; requestDismissKeyguard asks the system to lift the keyguard and passes no
            // callback.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }

        // The window flags cover older versions where the methods above do not exist;
        // KEEP_SCREEN_ON also holds the display on for the whole call on every version.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_active_call);

        roomId = getIntent().getStringExtra("room_id");
        displayName = getIntent().getStringExtra("display_name");
        callType = getIntent().getStringExtra("call_type");
        receiverId = getIntent().getStringExtra("receiver_id");
        // The receiver type is normalised through CallTypes.canonical, and the result is what goes
        // into every outgoing "to" object.
        receiverType = CallTypes.canonical(getIntent().getStringExtra("receiver_type"));
        isCaller = getIntent().getBooleanExtra("is_caller", false);
        isActive = true;

        // Registers the room with CallManager and the router only for a non-empty id; the next
        // block finishes the activity in every other case.
        if (roomId != null && !roomId.isEmpty()) {
            CallManager.getInstance().setActiveCall(roomId);
            // Mark this room as already handled so late "incoming_call" frames for it
            // don't overwrite our call UI.
            IncomingCallRouter.INSTANCE.markRoomHandled(roomId);
        }

        // With no room id the activity finishes before any audio, WebRTC or socket setup, so
        // onDestroy later finds those fields null and skips or falls back on each step.
        if (roomId == null || roomId.isEmpty()) {
            Toast.makeText(this, "Call room ID is missing.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The call order matters: setupAudio needs audioManager, setupWebRTC needs the renderers
        // found by initViews, and startCall, reached through the permission check, needs the
        // client from setupWebRTC.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setupAudio();
        initViews();
        setupWebRTC();
        setupClickListeners();
        setupDraggablePreview();
        updateUIForMode();

        // startCall runs here at once when nothing is missing, or later from
        // onRequestPermissionsResult; the timer and socket listeners start either way.
        checkAndRequestPermissions();
        startTimer();
        listenForSignaling();
        listenForBusyCall();
    }

    /**
     * Any "incoming_call" for a different room gets an automatic "busy" call_response addressed
     * back to that caller, while frames for this room are ignored here. A payload without roomId,
     * callerId or callerType throws, the error is printed, and no response is sent.
     */
    private void listenForBusyCall() {
        incomingCallListener = args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                String newRoomId = data.getString("roomId");
                String newCallerId = data.getString("callerId");
                String newCallerType = data.getString("callerType");

                // If this is for a DIFFERENT room, and we are in active call, send busy
                if (!newRoomId.equals(roomId)) {
                    JSONObject payload = new JSONObject();
                    JSONObject from = new JSONObject();
                    // The sender id comes from rider_id in app_prefs, and "0" is used when it is
                    // absent.
                    from.put("id", getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("rider_id", "0"));
                    from.put("type", "rider");
                    JSONObject to = new JSONObject();
                    to.put("id", newCallerId);
                    to.put("type", newCallerType);

                    payload.put("from", from);
                    payload.put("to", to);
                    payload.put("status", "busy");
                    payload.put("roomId", newRoomId);

                    SocketManager.getInstance().emit("call_response", payload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        SocketManager.getInstance().on("incoming_call", incomingCallListener);
    }

    /**
     * Takes voice-call audio focus, switches to MODE_IN_COMMUNICATION and unmutes the mic. Video
     * calls start on the speaker with isSpeakerOn set so the button tint matches. Audio calls
     * instead acquire the proximity manager, which is created lazily and reused by
     * onRemoteAudioReady.
     */
    private void setupAudio() {
        if (audioManager == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Delayed focus gain is accepted, and the focus-change callback does nothing, so focus
            // loss during the call does not change routing.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChange -> {
                    })
                    .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // Before API 26 the legacy request uses a null listener, matching
            // abandonAudioFocus(null) in releaseAudio.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        if ("video".equals(callType)) {
            isSpeakerOn = true;
            audioManager.setSpeakerphoneOn(true);
        } else {
            if (proximityManager == null)
                proximityManager = new ProximityManager(this);
            proximityManager.acquire();
        }
    }

    /**
     * Undoes setupAudio: it releases proximity, stops Bluetooth SCO only when it is on, returns
     * the mode to normal, turns the speaker off and abandons focus. A hang-up runs it twice, once
     * from endCall and again from onDestroy.
     */
    private void releaseAudio() {
        if (proximityManager != null)
            proximityManager.release();
        if (audioManager != null) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            // The builder-based abandon is used only when a request object exists on API 26+; in
            // every other case the legacy abandon runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    // --- Siri Speaking Animation Logic ---
    private float lastPulseLevel = 0;

    /**
     * Turns an audio level into scale and alpha for three pulse rings, and does nothing for video
     * calls. Smoothing is 40% new and 60% previous. Example: previous 0 and level 0.5 give 0.2,
     * sqrt gives about 0.447, and the target is 1.1 + 0.447 × 2.5 ≈ 2.22, so the outer rings get
     * about 3.0 and 3.8 and the first ring's alpha is about 0.52. Silence floors at sqrt 0.05,
     * giving a scale of 1.225.
     */
    private void updatePulseLevel(float level) {
        if ("video".equals(callType))
            return;

        // Smoothing audio level to avoid jitter
        float smoothedLevel = (level * 0.4f) + (lastPulseLevel * 0.6f);
        lastPulseLevel = smoothedLevel;

        // Use square root to boost sensitivity of lower audio volume levels
        float scaleLevel = Math.max((float) Math.sqrt(smoothedLevel), 0.05f);

        // Small starting scale with a large multiplier so louder speech fills the screen
        float baseScale = 1.1f;
        float multiplier = 2.5f;
        float targetScale = baseScale + (scaleLevel * multiplier);

        // lastPulseLevel is updated on the calling thread, while only the view changes are posted
        // to the UI thread.
        runOnUiThread(() -> {
            if (vPulse1 != null) {
                vPulse1.setAlpha(0.3f + (scaleLevel * 0.5f));
                vPulse1.setScaleX(targetScale);
                vPulse1.setScaleY(targetScale);
            }
            if (vPulse2 != null) {
                vPulse2.setAlpha(0.2f + (scaleLevel * 0.4f));
                vPulse2.setScaleX(targetScale * 1.35f);
                vPulse2.setScaleY(targetScale * 1.35f);
            }
            if (vPulse3 != null) {
                vPulse3.setAlpha(0.1f + (scaleLevel * 0.3f));
                vPulse3.setScaleX(targetScale * 1.7f);
                vPulse3.setScaleY(targetScale * 1.7f);
            }
        });
    }

    /**
     * Forwarded from the WebRTC client's audio-level listener registered in setupWebRTC.
     */
    @Override
    public void onAudioLevelUpdated(float level) {
        updatePulseLevel(level);
    }

    private void initViews() {
        localVideoView = findViewById(R.id.localVideoView);
        remoteVideoView = findViewById(R.id.remoteVideoView);

        // The local renderer gets 24 dp corners; radius 0 on the remote renderer only clips it to
        // its bounds.
        if (localVideoView != null)
            applyRoundedCorners(localVideoView, 24f);
        if (remoteVideoView != null)
            applyRoundedCorners(remoteVideoView, 0f);

        tvCallerName = findViewById(R.id.tvCallerName);
        tvTimer = findViewById(R.id.tvTimer);
        tvCallStatus = findViewById(R.id.tvCallStatus);

        rlAudioUI = findViewById(R.id.rlAudioUI);
        rlVideoUI = findViewById(R.id.rlVideoUI);

        ivEndCallAudio = findViewById(R.id.ivEndCallAudio);
        ivEndCallVideo = findViewById(R.id.ivEndCallVideo);

        ivMute = findViewById(R.id.ivMute);
        ivSpeaker = findViewById(R.id.ivSpeaker);
        ivVideo = findViewById(R.id.ivVideo);

        ivKeypad = findViewById(R.id.ivKeypad);
        ivAddCall = findViewById(R.id.ivAddCall);
        ivHold = findViewById(R.id.ivHold);

        ivSwitchCamera = findViewById(R.id.ivSwitchCamera);
        ivChat = findViewById(R.id.ivChat);
        ivSelfPreviewSmall = findViewById(R.id.ivSelfPreviewSmall);
        ivPipFlipCamera = findViewById(R.id.ivPipFlipCamera);
        llPipChrome = findViewById(R.id.llPipChrome);
        llVideoControlBar = findViewById(R.id.llVideoControlBar);
        ivPipClose = findViewById(R.id.ivPipClose);
        ivPipSettings = findViewById(R.id.ivPipSettings);
        // The picture-in-picture flip button is shown only for video calls; applyPipChrome later
        // recomputes its visibility.
        if (ivPipFlipCamera != null) {
            ivPipFlipCamera.setOnClickListener(v -> switchCameraAction());
            ivPipFlipCamera.setVisibility("video".equals(callType) ? View.VISIBLE : View.GONE);
        }
        if (ivPipClose != null) {
            // The picture-in-picture close button goes through endCall, so it is a full hang-up
            // with backend report and peer signal, not just a dismissal.
            ivPipClose.setOnClickListener(v -> endCall());
        }
        if (ivPipSettings != null) {
            ivPipSettings.setOnClickListener(v -> Toast.makeText(this,
                    "Call settings", Toast.LENGTH_SHORT).show());
        }

        if (ivSelfPreviewSmall != null) {
            // Tap the floating self-view to flip camera too
            ivSelfPreviewSmall.setOnClickListener(v -> {
                // Flips the camera only outside picture-in-picture, where isMinimalOn is false.
                if (!isMinimalOn)
                    switchCameraAction();
            });
        }

        vPulse1 = findViewById(R.id.vPulse1);
        vPulse2 = findViewById(R.id.vPulse2);
        vPulse3 = findViewById(R.id.vPulse3);

        // Falls back to "User" when the intent carried no display name.
        if (tvCallerName != null)
            tvCallerName.setText(displayName != null ? displayName : "User");

        // At this point isAccepted is still false, so on API 31+ auto-enter starts disabled until
        // startTimer refreshes the params.
        updatePictureInPictureParams();
    }

    /**
     * One EglBase is shared by both renderers and the client, and the renderers are initialised
     * before any track can be added to them as a sink. The local view starts mirrored to match the
     * front camera, which isFrontCamera assumes.
     */
    private void setupWebRTC() {
        eglBase = EglBase.create();
        if (localVideoView != null) {
            localVideoView.init(eglBase.getEglBaseContext(), null);
            localVideoView.setMirror(true);
        }
        if (remoteVideoView != null) {
            remoteVideoView.init(eglBase.getEglBaseContext(), null);
        }

        // The activity is registered twice: as the WebRTC listener through the constructor and as
        // the audio-level listener just after.
        webRTCClient = new WebRTCClient(this, eglBase, this);
        webRTCClient.setAudioLevelListener(this);
    }

    /**
     * Recomputes the layout from callType alone, resetting isVideoEnabled to match. It runs from
     * onCreate and again whenever picture-in-picture exits.
     */
    private void updateUIForMode() {
        if ("video".equals(callType)) {
            if (rlAudioUI != null)
                rlAudioUI.setVisibility(View.GONE);
            if (rlVideoUI != null)
                rlVideoUI.setVisibility(View.VISIBLE);
            if (remoteVideoView != null)
                remoteVideoView.setVisibility(View.VISIBLE);
            isVideoEnabled = true;
        } else {
            rlAudioUI.setVisibility(View.VISIBLE);
            rlVideoUI.setVisibility(View.GONE);
            if (remoteVideoView != null)
                remoteVideoView.setVisibility(View.GONE);
            isVideoEnabled = false;
        }
    }

    /**
     * The result comes back through the switch handler: success stores the reported facing and
     * re-applies mirroring, while an error is only logged and leaves isFrontCamera unchanged.
     */
    private void switchCameraAction() {
        if (webRTCClient != null) {
            webRTCClient.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFront) {
                    isFrontCamera = isFront;
                    updateMirroringState();
                }

                @Override
                public void onCameraSwitchError(String s) {
                    Log.e(TAG, "Camera switch error: " + s);
                }
            });
        }
    }

    private void setupClickListeners() {
        // Both end buttons share one listener, so audio and video layouts hang up the same way.
        View.OnClickListener endCall = v -> endCall();
        if (ivEndCallAudio != null)
            ivEndCallAudio.setOnClickListener(endCall);
        if (ivEndCallVideo != null)
            ivEndCallVideo.setOnClickListener(endCall);

        View.OnClickListener mute = v -> toggleMute();
        if (ivMute != null)
            ivMute.setOnClickListener(mute);

        if (ivSpeaker != null) {
            ivSpeaker.setOnClickListener(v -> toggleSpeaker());
        }

        if (ivVideo != null) {
            ivVideo.setOnClickListener(v -> toggleVideo());
        }

        if (ivChat != null) {
            ivChat.setOnClickListener(v -> {
                Toast.makeText(this, "Return to chat after ending the call", Toast.LENGTH_SHORT).show();
            });
        }

        if (ivSwitchCamera != null) {
            ivSwitchCamera.setOnClickListener(v -> switchCameraAction());
        }

        if (ivKeypad != null) {
            ivKeypad.setOnClickListener(v -> Toast.makeText(this, "Keypad coming soon", Toast.LENGTH_SHORT).show());
        }
        if (ivAddCall != null) {
            ivAddCall.setOnClickListener(v -> Toast.makeText(this, "Add call coming soon", Toast.LENGTH_SHORT).show());
        }
        // The hold button enters picture-in-picture, and the toast shows when
        // canEnterPictureInPicture is false or the system refuses.
        if (ivHold != null) {
            ivHold.setOnClickListener(v -> {
                if (!enterCallPictureInPicture("hold")) {
                    Toast.makeText(this, "PiP not available", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * ACTION_DOWN stores the offset and ACTION_MOVE places the view at the raw point plus that
     * offset with a zero-length animation. Example: view x 300 and touch 350 give dX = -50, so a
     * finger at 400 puts the view at 350. Other actions return false.
     */
    private void setupDraggablePreview() {
        if (ivSelfPreviewSmall == null)
            return;
        ivSelfPreviewSmall.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dX = view.getX() - event.getRawX();
                    dY = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    view.animate()
                            .x(event.getRawX() + dX)
                            .y(event.getRawY() + dY)
                            .setDuration(0)
                            .start();
                    break;
                default:
                    return false;
            }
            return true;
        });
    }

    /**
     * Microphone and camera are checked for every call type, and notifications are added on API
     * 33+. Only the missing ones are requested, and when none is missing the call starts at once.
     */
    private void checkAndRequestPermissions() {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.RECORD_AUDIO);
        needed.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String p : needed)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        if (missing.isEmpty())
            startCall();
        else
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    /**
     * One denied permission in this request's results shows a toast and finishes the activity,
     * which leads to the finishing branch of onDestroy.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] p, @NonNull int[] results) {
        super.onRequestPermissionsResult(code, p, results);
        if (code == PERMISSION_REQUEST_CODE) {
            boolean ok = true;
            for (int r : results)
                if (r != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            if (ok)
                startCall();
            else {
                Toast.makeText(this, "Permissions are required to start the call", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * The local stream and the peer connection use the same video flag. Only the caller creates an
     * offer; the callee's "media_ready" is posted on timerHandler so onDestroy can cancel it if
     * the screen closes within 250 ms.
     */
    private void startCall() {
        boolean video = "video".equals(callType);
        webRTCClient.startLocalStream(video);
        webRTCClient.initPeerConnection(video);

        if (isCaller) {
            webRTCClient.createOffer();
        } else {
            // Callee: tell the caller our media is ready after a short delay
            timerHandler.postDelayed(this::sendMediaReady, 250);
        }
    }

    private void sendMediaReady() {
        sendCallResponse("media_ready");
    }

    /**
     * Sends a status to the other party, and sends nothing when no rider id is stored, which is
     * the "0" default. The "to" type falls back to "user", and any failure is only logged.
     */
    private void sendCallResponse(String status) {
        try {
            SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String myId = prefs.getString("rider_id", "0");
            if ("0".equals(myId))
                return;

            JSONObject payload = new JSONObject();
            JSONObject from = new JSONObject();
            from.put("id", myId);
            from.put("type", "rider");

            JSONObject to = new JSONObject();
            to.put("id", receiverId);
            to.put("type", receiverType != null ? receiverType : "user");

            payload.put("from", from);
            payload.put("to", to);
            payload.put("status", status);
            payload.put("roomId", roomId);

            SocketManager.getInstance().emit("call_response", payload);
            Log.d(TAG, "Sent call_response: " + status);
        } catch (Exception e) {
            Log.e(TAG, "sendCallResponse failed", e);
        }
    }

    /**
     * Signals are filtered by roomId or room_id; an empty value is accepted and a different
     * non-empty value is dropped. Offers and answers become remote descriptions, and candidates
     * are rebuilt from the same field names onIceCandidate sends. Unknown types are ignored, and
     * parse errors are printed.
     */
    private void listenForSignaling() {
        webrtcListener = args -> {
            try {
                JSONObject data = (JSONObject) args[0];
                String signalRoomId = data.optString("roomId", data.optString("room_id", ""));
                if (!signalRoomId.isEmpty() && roomId != null && !signalRoomId.equals(roomId))
                    return;

                JSONObject signal = data.getJSONObject("signal");
                String type = signal.getString("type");

                if (type.equals("offer")) {
                    webRTCClient
                            .setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
                                    signal.getString("sdp")));
                } else if (type.equals("answer")) {
                    webRTCClient
                            .setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER,
                                    signal.getString("sdp")));
                } else if (type.equals("candidate")) {
                    IceCandidate candidate = new IceCandidate(signal.getString("sdpMid"), signal.getInt("sdpMLineIndex"),
                            signal.getString("candidate"));
                    webRTCClient.addIceCandidate(candidate);
                } else if (type.equals("ice_restart_request")) {
                    Log.i(TAG, "ICE Restart requested by remote");
                    webRTCClient.initPeerConnection("video".equals(callType));
                    if (isCaller)
                        webRTCClient.createOffer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        SocketManager.getInstance().on("webrtc_signal", webrtcListener);

        // One listener serves three end events. It finishes the activity instead of calling
        // endCall, so no end_call_signal is echoed back, no backend report is sent, and
        // userEndedCall stays false, leaving onDestroy's finishing branch to close the client and
        // clear the active call.
        callEndedListener = args -> {
            if (!matchesRoom(args))
                return;
            runOnUiThread(this::finish);
        };

        SocketManager.getInstance().on("call_ended", callEndedListener);
        SocketManager.getInstance().on("end_call_signal", callEndedListener);
        SocketManager.getInstance().on("call_cancelled", callEndedListener);
    }

    /**
     * Lenient match: no arguments, a non-JSON payload, an empty room field or a parse error all
     * count as this room. So a bare end event ends the call, and only a different non-empty room
     * id is rejected.
     */
    private boolean matchesRoom(Object[] args) {
        try {
            if (args == null || args.length == 0 || !(args[0] instanceof JSONObject))
                return true;
            JSONObject data = (JSONObject) args[0];
            String eventRoom = data.optString("roomId", data.optString("room_id", ""));
            return eventRoom.isEmpty() || eventRoom.equals(roomId);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The track is stored at once, but the sink is attached on the UI thread, followed by
     * mirroring for the current camera.
     */
    @Override
    public void onLocalStreamReady(VideoTrack t) {
        localVideoTrack = t;
        runOnUiThread(() -> {
            if (localVideoView != null) {
                localVideoTrack.addSink(localVideoView);
                updateMirroringState();
            }
        });
    }

    /**
     * Re-applies the communication mode, focus on API 26+, the speaker route and the mic unmute,
     * then repeats them 500 ms later. Audio calls re-acquire proximity, and video calls release
     * it.
     */
    @Override
    public void onRemoteAudioReady() {
        Log.d(TAG, "onRemoteAudioReady: Configuring audio routing");
        runOnUiThread(() -> {
            if (audioManager != null) {
                // Enforce audio configuration again after connection
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                // Use appropriate focus for voice communication
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.requestAudioFocus(audioFocusRequest);
                }

                // Respect the speaker state (speaker is preferred for video calls)
                boolean routeToSpeaker = isSpeakerOn || "video".equals(callType);
                audioManager.setSpeakerphoneOn(routeToSpeaker);

                // Ensure microphone is not muted by routing changes
                audioManager.setMicrophoneMute(false);

                // Re-apply after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(routeToSpeaker);
                        audioManager.setMicrophoneMute(false);
                        Log.d(TAG, "Delayed Audio reinforcement applied. Speaker: "
                                + routeToSpeaker);
                    }
                }, 500);

                Log.d(TAG, "Audio Manager re-configured for remote audio. Volume: "
                        + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            }

            if (!"video".equals(callType)) {
                if (proximityManager == null)
                    proximityManager = new ProximityManager(this);
                proximityManager.acquire();
            } else {
                if (proximityManager != null)
                    proximityManager.release();
            }
        });
    }

    /**
     * The remote track is attached to remoteVideoView, and the audio route is re-applied with the
     * same speaker rule as onRemoteAudioReady.
     */
    @Override
    public void onRemoteStreamReady(VideoTrack t) {
        Log.d(TAG, "onRemoteStreamReady: Remote video track received");
        remoteVideoTrack = t;
        runOnUiThread(() -> {
            // Once video starts, proximity sensor is released so screen stays on
            if (remoteVideoView != null) {
                remoteVideoView.setVisibility(View.VISIBLE);
                remoteVideoTrack.addSink(remoteVideoView);
                updateMirroringState();
            }

            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(isSpeakerOn || "video".equals(callType));
                audioManager.setMicrophoneMute(false);
            }

            if (proximityManager != null) {
                proximityManager.release();
            }
        });
    }

    /**
     * Field names here match those the candidate branch of listenForSignaling reads, so both ends
     * share one wire format.
     */
    @Override
    public void onIceCandidate(IceCandidate c) {
        try {
            JSONObject s = new JSONObject();
            s.put("type", "candidate");
            s.put("sdpMid", c.sdpMid);
            s.put("sdpMLineIndex", c.sdpMLineIndex);
            s.put("candidate", c.sdp);
            sendSignal(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * canonicalForm yields lowercase "offer" or "answer", the strings listenForSignaling compares
     * against.
     */
    @Override
    public void onSdpGenerated(SessionDescription d) {
        try {
            JSONObject s = new JSONObject();
            s.put("type", d.type.canonicalForm());
            s.put("sdp", d.description);
            sendSignal(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outgoing signal is wrapped with the recipient and room id. A null receiverType is
     * passed as is, and org.json's put with null omits the key.
     */
    private void sendSignal(JSONObject s) {
        try {
            JSONObject data = new JSONObject();
            JSONObject to = new JSONObject();
            to.put("id", receiverId);
            to.put("type", receiverType);
            data.put("to", to);
            data.put("signal", s);
            data.put("roomId", roomId);
            SocketManager.getInstance().emit("webrtc_signal", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onCreate, so the clock counts from when the screen opens; it also marks the call
     * accepted and refreshes picture-in-picture params so auto-enter becomes possible. Example:
     * 125,400 ms shows "02:05". Minutes wrap at 60, so 62 min 5 s also shows "02:05". The first
     * tick comes after one second, and each tick re-posts itself.
     */
    private void startTimer() {
        isAccepted = true;
        startTime = SystemClock.elapsedRealtime();
        updatePictureInPictureParams();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long millis = SystemClock.elapsedRealtime() - startTime;
                int sec = (int) (millis / 1000) % 60;
                int min = (int) (millis / (1000 * 60)) % 60;
                tvTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", min, sec));
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    /**
     * The client's audio is enabled whenever the call is not muted, and the icons are refreshed
     * after each flip.
     */
    private void toggleMute() {
        isMuted = !isMuted;
        if (webRTCClient != null)
            webRTCClient.setAudioEnabled(!isMuted);
        updateControlUI();
    }

    /**
     * Flips local video sending and swaps between the audio and video layouts to match.
     */
    private void toggleVideo() {
        isVideoEnabled = !isVideoEnabled;
        if (webRTCClient != null)
            webRTCClient.setVideoEnabled(isVideoEnabled);
        if (rlAudioUI != null)
            rlAudioUI.setVisibility(isVideoEnabled ? View.GONE : View.VISIBLE);
        if (rlVideoUI != null)
            rlVideoUI.setVisibility(isVideoEnabled ? View.VISIBLE : View.GONE);
        updateControlUI();
    }

    /**
     * Only the output route changes here; onRemoteAudioReady and onRemoteStreamReady read
     * isSpeakerOn when they re-apply routing.
     */
    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        if (audioManager != null)
            audioManager.setSpeakerphoneOn(isSpeakerOn);
        updateControlUI();
    }

    /**
     * Active toggles get the primary tint and inactive ones black on a shared background, and mute
     * also swaps its drawable. Keypad, add-call and hold are always drawn neutral.
     */
    private void updateControlUI() {
        int colorPrimary = Color.parseColor("#D83C0B");
        int colorBlack = Color.parseColor("#000000");
        int colorBg = Color.parseColor("#FAF3F3");

        if (ivMute != null) {
            ivMute.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivMute.setImageTintList(ColorStateList.valueOf(isMuted ? colorPrimary : colorBlack));
            ivMute.setImageResource(isMuted ? R.drawable.ic_mic : R.drawable.ic_microphone);
        }

        if (ivSpeaker != null) {
            ivSpeaker.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivSpeaker.setImageTintList(
                    ColorStateList.valueOf(isSpeakerOn ? colorPrimary : colorBlack));
        }

        if (ivVideo != null) {
            ivVideo.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivVideo.setImageTintList(
                    ColorStateList.valueOf(isVideoEnabled ? colorPrimary : colorBlack));
        }

        if (ivKeypad != null) {
            ivKeypad.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivKeypad.setImageTintList(ColorStateList.valueOf(colorBlack));
        }
        if (ivAddCall != null) {
            ivAddCall.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivAddCall.setImageTintList(ColorStateList.valueOf(colorBlack));
        }
        if (ivHold != null) {
            ivHold.setBackgroundTintList(ColorStateList.valueOf(colorBg));
            ivHold.setImageTintList(ColorStateList.valueOf(colorBlack));
        }
    }

    /**
     * Needs both tracks, and flips the flag before the preview fades over 150 ms. At the end of
     * the fade all four track-to-view pairings are removed before the two for the new state are
     * added, so neither track ends up drawing into both views.
     */
    private void toggleVideoSwap() {
        if (localVideoTrack == null || remoteVideoTrack == null) {
            Log.w(TAG, "Cannot swap: tracks not ready");
            return;
        }

        isViewsSwapped = !isViewsSwapped;

        // Animate the small preview out before swapping
        if (ivSelfPreviewSmall != null) {
            ivSelfPreviewSmall.animate()
                    .alpha(0.5f)
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        // Move sinks safely
                        localVideoTrack.removeSink(localVideoView);
                        localVideoTrack.removeSink(remoteVideoView);
                        remoteVideoTrack.removeSink(localVideoView);
                        remoteVideoTrack.removeSink(remoteVideoView);

                        if (isViewsSwapped) {
                            localVideoTrack.addSink(remoteVideoView);
                            remoteVideoTrack.addSink(localVideoView);
                        } else {
                            localVideoTrack.addSink(localVideoView);
                            remoteVideoTrack.addSink(remoteVideoView);
                        }

                        updateMirroringState();

                        // Animate back in
                        ivSelfPreviewSmall.animate()
                                .alpha(1f)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .start();
                    })
                    .start();
        }
    }

    /**
     * The view showing the local track is placed on top with the media-overlay z-order and
     * mirrored when the front camera is active, while the other view is never mirrored. The work
     * is posted to the UI thread so the camera-switch callback can call it.
     */
    private void updateMirroringState() {
        runOnUiThread(() -> {
            if (isViewsSwapped) {
                if (remoteVideoView != null) {
                    remoteVideoView.setZOrderMediaOverlay(true);
                    remoteVideoView.setMirror(isFrontCamera);
                }
                if (localVideoView != null) {
                    localVideoView.setZOrderMediaOverlay(false);
                    localVideoView.setMirror(false);
                }
            } else {
                if (localVideoView != null) {
                    localVideoView.setZOrderMediaOverlay(true);
                    localVideoView.setMirror(isFrontCamera);
                }
                if (remoteVideoView != null) {
                    remoteVideoView.setZOrderMediaOverlay(false);
                    remoteVideoView.setMirror(false);
                }
            }
        });
    }

    /**
     * Needs API 26+, platform support, a started call, no user hang-up and an activity that is not
     * finishing; canEnterPictureInPicture feeds both auto-enter and the manual entry paths.
     */
    private boolean canEnterPictureInPicture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && isAccepted
                && !userEndedCall
                && !isFinishing();
    }

    /**
     * Uses a 9:16 aspect for video and 1:1 for audio. On API 31+ auto-enter follows
     * canEnterPictureInPicture at the moment of the call, so it is off from initViews and on after
     * startTimer. Failures are only logged.
     */
    private void updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return;
        }
        try {
            Rational aspect = "video".equals(callType) ? new Rational(9, 16) : new Rational(1, 1);
            PictureInPictureParams.Builder paramsBuilder = new PictureInPictureParams.Builder()
                    .setAspectRatio(aspect);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                paramsBuilder.setAutoEnterEnabled(canEnterPictureInPicture());
                paramsBuilder.setSeamlessResizeEnabled(true);
            }
            setPictureInPictureParams(paramsBuilder.build());
        } catch (Exception e) {
            Log.w(TAG, "updatePictureInPictureParams: " + e.getMessage());
        }
    }

    /**
     * @return true if the activity actually entered PiP mode.
     */
    private boolean enterCallPictureInPicture(String reason) {
        // The same aspect rules apply, with auto-enter forced on for later transitions. It returns
        // the system's answer, and the reason is used only in the log line.
        if (!canEnterPictureInPicture()) {
            return false;
        }
        try {
            Rational aspect = "video".equals(callType) ? new Rational(9, 16) : new Rational(1, 1);
            PictureInPictureParams.Builder paramsBuilder = new PictureInPictureParams.Builder()
                    .setAspectRatio(aspect);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                paramsBuilder.setAutoEnterEnabled(true);
                paramsBuilder.setSeamlessResizeEnabled(true);
            }
            boolean entered = enterPictureInPictureMode(paramsBuilder.build());
            Log.d(TAG, "enterPiP(" + reason + ")=" + entered);
            return entered;
        } catch (Exception e) {
            Log.e(TAG, "enterPictureInPictureMode failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keep the whole call alive in a floating PiP window — show remote video
     * full-bleed and the local preview as a small inset.
     */
    private void applyPipChrome(boolean inPip) {
        // The compact chrome replaces the control bar, and the audio layout is hidden in
        // picture-in-picture for audio calls. The self-preview is resized from dp: at density
        // 2.75, 72×96 dp becomes 198×264 px with 27 px margins inside picture-in-picture, and
        // 112×148 dp becomes 308×407 px with 330 px bottom and 55 px end margins outside it.
        isMinimalOn = inPip;
        // Phone-style compact chrome inside PiP
        if (llPipChrome != null) {
            llPipChrome.setVisibility(inPip ? View.VISIBLE : View.GONE);
            if (inPip)
                llPipChrome.bringToFront();
        }
        if (llVideoControlBar != null)
            llVideoControlBar.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (rlAudioUI != null && !"video".equals(callType))
            rlAudioUI.setVisibility(inPip ? View.GONE : View.VISIBLE);
        if (ivPipFlipCamera != null)
            ivPipFlipCamera.setVisibility(
                    !inPip && "video".equals(callType) ? View.VISIBLE : View.GONE);
        if (ivSelfPreviewSmall != null) {
            ivSelfPreviewSmall.setVisibility(View.VISIBLE);
            // PiP inset: full-frame remote fills the window; self-preview floats
            // bottom-right, inset from the edges.
            if (inPip)
                ivSelfPreviewSmall.bringToFront();
            View parent = (View) ivSelfPreviewSmall.getParent();
            ViewGroup.LayoutParams raw = ivSelfPreviewSmall.getLayoutParams();
            if (raw instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) raw;
                float density = getResources().getDisplayMetrics().density;
                if (inPip) {
                    // Taller than wide (portrait inset) + bottom margin for breathing room
                    lp.width = (int) (72 * density);
                    lp.height = (int) (96 * density);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                    lp.bottomMargin = (int) (10 * density);
                    lp.setMarginEnd((int) (10 * density));
                    // Only the picture-in-picture branch resets the top margin; both branches keep
                    // the preview anchored bottom-end.
                    lp.topMargin = 0;
                } else {
                    lp.width = (int) (112 * density);
                    lp.height = (int) (148 * density);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                    lp.bottomMargin = (int) (120 * density);
                    lp.setMarginEnd((int) (20 * density));
                }
                ivSelfPreviewSmall.setLayoutParams(lp);
            }
            if (parent != null)
                parent.requestLayout();
        }
        // After the layout change the remote renderer sits below and the local renderer above,
        // whatever isViewsSwapped holds.
        if (remoteVideoView != null) {
            remoteVideoView.setVisibility(View.VISIBLE);
            remoteVideoView.setZOrderMediaOverlay(false);
        }
        if (localVideoView != null)
            localVideoView.setZOrderMediaOverlay(true);
    }

    /**
     * Only the chrome changes here; on exit, updateUIForMode restores the layouts from callType.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        applyPipChrome(isInPictureInPictureMode);
        // Intentionally do NOT end the call or release audio when PiP exits
        // (teardown happens in endCall()).
        if (!isInPictureInPictureMode) {
            updateUIForMode();
        }
    }

    /**
     * Pressing home or recents tries picture-in-picture; if that fails the activity simply goes to
     * the background, and nothing in this class ends the call for that.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!isInPictureInPictureMode()) {
            enterCallPictureInPicture("onUserLeaveHint");
        }
    }

    /**
     * Back enters picture-in-picture when possible; otherwise the default back handling runs, and
     * if it finishes the activity, onDestroy closes the client without sending end_call_signal.
     */
    @Override
    public void onBackPressed() {
        if (enterCallPictureInPicture("onBackPressed")) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Audio is released first. Duration is whole seconds since startTime, so 65,900 ms becomes 65.
     * The backend URL is built from custom_base_url in ServiceManPrefs, or a built-in default,
     * with "/api/v1" appended when it is absent: a base ending in "/" gets "api/v1", any other
     * gets "/api/v1", and then "/calling/" plus the room id.
     */
    private void endCall() {
        releaseAudio();
        long duration = (SystemClock.elapsedRealtime() - startTime) / 1000;

        // 1. Notify backend to log the call
        new Thread(() -> {
            try {
                // Fetch base API URL from preferences
                SharedPreferences prefs = getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE);
                String apiBase = prefs.getString("custom_base_url", "https://api.service-backend.example/api/v1");
                if (!apiBase.contains("/api/v1")) {
                    apiBase = apiBase.endsWith("/") ? apiBase + "api/v1" : apiBase + "/api/v1";
                }

                String url = apiBase + "/calling/" + roomId;

                // A fresh client makes a synchronous PUT on this background thread, which is not
                // tied to the activity, so it can complete after finish; the response is closed,
                // and failures are only logged.
                OkHttpClient client = new OkHttpClient();
                JSONObject json = new JSONObject();
                json.put("status", "ended");
                json.put("duration_seconds", duration);

                RequestBody body = RequestBody.create(
                        json.toString(),
                        MediaType.parse("application/json; charset=utf-8"));

                Request request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .build();

                // Execute synchronously in this thread
                client.newCall(request).execute().close();
                Log.d(TAG, "Call end reported to: " + url);
            } catch (Exception e) {
                Log.e(TAG, "Failed to end call log: " + e.getMessage());
            }
        }).start();

        // The client is closed before the peer is told; the "to" type falls back to "user" as in
        // sendCallResponse.
        if (webRTCClient != null)
            webRTCClient.endCall();
        try {
            JSONObject data = new JSONObject();
            JSONObject to = new JSONObject();
            to.put("id", receiverId);
            to.put("type", receiverType != null ? receiverType : "user");
            data.put("to", to);
            data.put("roomId", roomId);
            SocketManager.getInstance().emit("end_call_signal", data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to emit end_call_signal", e);
        }

        // User-initiated hang-up.
        userEndedCall = true;
        // userEndedCall is already true here, so canEnterPictureInPicture refuses and onDestroy
        // takes the user branch, calling the client's endCall a second time.
        CallManager.getInstance().clearActiveCall();

        try {
            // Any exception from stopping the foreground service is swallowed so finish is always
            // reached.
            CallForegroundService.Companion.stop(this);
        } catch (Exception ignored) {
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        // This also drops a media_ready send that is still pending.
        timerHandler.removeCallbacksAndMessages(null); // the call timer stops with the screen
        releaseAudio();
        proximityManager = null;

        // Tear down the peer connection if the user ended the call, or if the
        // activity is finishing for any other reason.
        if (userEndedCall) {
            if (webRTCClient != null)
                webRTCClient.endCall();
        } else if (webRTCClient != null && isFinishing()) {
            // Finished without an explicit user hang-up: close the client and clear the active call.
            webRTCClient.endCall();
            // In the finishing path the active call is cleared here, while endCall clears it on a
            // hang-up. When the activity is destroyed without finishing, neither branch runs and
            // the client stays open.
            CallManager.getInstance().clearActiveCall();
        }

        // The renderers are released only after the branches above have had the chance to end the
        // client.
        if (localVideoView != null)
            localVideoView.release();
        if (remoteVideoView != null)
            remoteVideoView.release();

        // When the field is null, which happens after an early finish, the single-argument off
        // form is used for these events instead.
        if (webrtcListener != null) {
            SocketManager.getInstance().off("webrtc_signal", webrtcListener);
        } else {
            SocketManager.getInstance().off("webrtc_signal");
        }

        if (callEndedListener != null) {
            SocketManager.getInstance().off("call_ended", callEndedListener);
            SocketManager.getInstance().off("end_call_signal", callEndedListener);
            SocketManager.getInstance().off("call_cancelled", callEndedListener);
        } else {
            SocketManager.getInstance().off("call_ended");
            SocketManager.getInstance().off("end_call_signal");
        }

        // The incoming-call listener is removed only when it was registered.
        if (incomingCallListener != null) {
            SocketManager.getInstance().off("incoming_call", incomingCallListener);
        }
        super.onDestroy();
    }
}
