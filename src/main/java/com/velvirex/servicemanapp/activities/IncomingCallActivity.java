/*
 * Runs the full-screen incoming-call screen. It reads the call details from the launching intent,
 * reports the call's progress to the caller over the shared socket, and lets the user answer by
 * swiping up or decline with a button. onCreate first marks the room handled with
 * IncomingCallRouter and checks CallManager: a busy user gets a "busy" reply and the screen
 * closes, otherwise the room becomes the active call. Answering passes through permission checks
 * to proceedToCall, which hands the room to ActiveCallActivity, while cancel or end socket events
 * for the same room close the screen. onDestroy releases ringing resources, removes the socket
 * listeners and clears the active call unless it was handed off.
 */
package com.velvirex.servicemanapp.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.services.CallForegroundService;
import com.velvirex.servicemanapp.utils.AudioVisualizerHelper;
import com.velvirex.servicemanapp.utils.CallManager;
import com.velvirex.servicemanapp.utils.CallTypes;
import com.velvirex.servicemanapp.utils.IncomingCallRouter;
import com.velvirex.servicemanapp.utils.SocketManager;

import org.json.JSONObject;

import io.socket.emitter.Emitter;

public class IncomingCallActivity extends AppCompatActivity {
    /**
     * Request code for the answer permissions, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 2002;

    // Static flag to track if activity is in foreground
    public static boolean isActive = false;

    // Views
    private ImageView ivAnswer, ivDecline, ivFullBackground, ivCallerAvatar;
    private View vPulse1, vPulse2, vPulse3, vGradientOverlay, llCallerInfo;
    private TextView tvCallerName, tvCallType, tvBottomAction;
    /**
     * Set just before handing off to ActiveCallActivity, so that onDestroy leaves the active call
     * in CallManager for that screen.
     */
    private boolean movingToActiveCall = false;
    /**
     * Holds the answer mode across the asynchronous permission request, because
     * onRequestPermissionsResult does not receive the acceptCall argument.
     */
    private boolean pendingDowngrade = false;

    // Data
    private String callerName, callerId, callerType, callType, roomId;

    // Ringing
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private AudioFocusRequest audioFocusRequest;
    private AudioVisualizerHelper audioVisualizerHelper;
    /**
     * Set once the swipe reaches the full threshold and cleared below 85% of it. This way the
     * haptic pulse fires once per arming, and a small drift back does not disarm the swipe.
     */
    private boolean swipeArmed = false;

    // Smoothing for animation
    private float lastPulseLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The room id is read here, ahead of handleIntentData, because the router mark and the
        // busy check need it. Both the "room_id" and "roomId" keys are accepted.
        roomId = getIntent().getStringExtra("room_id");
        if (roomId == null)
            roomId = getIntent().getStringExtra("roomId");

        isActive = true;
        // This runs before the busy check, so it happens on both the busy path and the ringing
        // path.
        IncomingCallRouter.INSTANCE.markRoomHandled(roomId);

        // Busy Check
        if (CallManager.getInstance().isBusy(roomId)) {
            Log.d("IncomingCall", "User busy. Rejecting " + roomId);
            // the busy answer goes to the caller
            callerId = getIntent().getStringExtra("caller_id");
            callerType = CallTypes.canonical(getIntent().getStringExtra("caller_type"));
            sendResponse("busy");
            finish();
            // Returning here skips setActiveCall and the socket listeners. The null checks and the
            // busy check in onDestroy cover that case.
            return;
        }
        CallManager.getInstance().setActiveCall(roomId);

        // API 27 and later use the activity methods to show over the lock screen and wake the
        // display, and ask the keyguard to dismiss itself. Older versions use the equivalent
        // window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_incoming_call);

        initViews();
        handleIntentData();

        // Connect Socket
        String riderId = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("rider_id", "0");
        if (!"0".equals(riderId)) {
            SocketManager.getInstance().connect(riderId);
        }

        Log.d("IncomingCall", "Received call from: " + callerName + " (ID: " + callerId + ")");

        // Both statuses go out at once so the caller learns the call was delivered and is ringing.
        // sendResponse retries by itself if the socket is not yet connected.
        sendResponse("delivered");
        sendResponse("ringing");

        checkNotificationPermission();

        // Clearing the click listener leaves the swipe gesture as the only way to answer with the
        // main button.
        ivAnswer.setOnClickListener(null); // Disabling old click listener in favor of swipe

        setupSwipeToAnswer();

        ivDecline.setOnClickListener(v -> {
            Log.d("IncomingCall", "Reject button clicked");
            declineCall();
        });

        // On a video call this button answers as voice only by passing true to acceptCall. On any
        // other call type it only shows a toast.
        tvBottomAction.setOnClickListener(v -> {
            if ("video".equals(callType)) {
                acceptCall(true);
            } else {
                Toast.makeText(this, "Message feature coming soon", Toast.LENGTH_SHORT).show();
            }
        });

        // Registered last, after the views are bound and the first responses are sent.
        listenForCallCancel();
    }

    /**
     * Swipe-up-to-answer gesture. Drag the answer button upward;
     * commit when the button has been pulled high enough.
     */
    private void setupSwipeToAnswer() {
        // The threshold is 96dp in pixels. At a density of 2.0 it is 192px; the button can travel
        // at most 1.6 times that (307.2px), and the commit animation sends it to 1.4 times
        // (268.8px).
        final float threshold = 96f * getResources().getDisplayMetrics().density;
        // Single-element arrays let the touch lambda below change these values, since captured
        // locals must be effectively final.
        final float[] downY = {0f};
        final boolean[] dragging = {false};

        ivAnswer.setOnTouchListener((touchView, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view itself moves during the
                    // drag, which would shift view-relative coordinates.
                    downY[0] = e.getRawY();
                    dragging[0] = false;
                    // Cancelling a running snap-back or commit animation lets the new touch take
                    // over from wherever the button is.
                    touchView.animate().cancel();
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getRawY() - downY[0];
                    // Dragging only starts after an upward move of more than 8px, so a tap or a
                    // small jitter does not move the button. Downward moves never translate it.
                    if (dy < -8f) {
                        dragging[0] = true;
                    }
                    if (dragging[0] && dy < 0f) {
                        float clamped = Math.max(dy, -threshold * 1.6f);
                        touchView.setTranslationY(clamped);
                        // Example with a 192px threshold: a 150px pull gives progress 0.78 and
                        // scale about 1.094. A 250px pull gives progress 1.2 (capped), while the
                        // scale stays at its 1.12 limit.
                        float progress = Math.min(1.2f, Math.max(0f, -clamped / threshold));
                        float scale = 1f + (0.12f * Math.min(1f, progress));
                        touchView.setScaleX(scale);
                        touchView.setScaleY(scale);
                        // The swipe arms once, with a haptic pulse, when progress reaches 1.0.
                        // Between 0.85 and 1.0 the armed state is kept as it was.
                        if (progress >= 1f && !swipeArmed) {
                            swipeArmed = true;
                            touchView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        } else if (progress < 0.85f) {
                            swipeArmed = false;
                        }
                    }
                    return true;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A release commits if the swipe was armed or the button still sits at least
                    // one threshold up. swipeArmed is reset either way, so the next gesture starts
                    // disarmed.
                    boolean commit = swipeArmed || (-touchView.getTranslationY() >= threshold);
                    swipeArmed = false;
                    // Only ACTION_UP can commit. A cancelled gesture always snaps back, and a
                    // commit calls acceptCall(false) only after its animation ends.
                    if (commit && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Both call types answer through ActiveCallActivity
                        touchView.animate().translationY(-threshold * 1.4f).scaleX(1.15f).scaleY(1.15f)
                                .setDuration(160).withEndAction(() -> acceptCall(false)).start();
                    } else {
                        touchView.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(180).start();
                    }
                    return true;
                }
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        });
    }

    private void initViews() {
        ivAnswer = findViewById(R.id.ivAnswer);
        ivDecline = findViewById(R.id.ivDecline);
        tvCallerName = findViewById(R.id.tvCallerName);
        tvCallType = findViewById(R.id.tvCallType);
        tvBottomAction = findViewById(R.id.tvBottomAction);
        ivFullBackground = findViewById(R.id.ivFullBackground);
        ivCallerAvatar = findViewById(R.id.ivCallerAvatar);
        vGradientOverlay = findViewById(R.id.vGradientOverlay);
        llCallerInfo = findViewById(R.id.llCallerInfo);

        vPulse1 = findViewById(R.id.vPulse1);
        vPulse2 = findViewById(R.id.vPulse2);
        vPulse3 = findViewById(R.id.vPulse3);
    }

    /**
     * Reads the caller name, call type, caller id and type, and room id from the intent, trying
     * alternate key names in order. It then sets the labels and the answer icon. Any call type
     * other than "video" is shown as a voice call.
     */
    private void handleIntentData() {
        callerName = getIntent().getStringExtra("caller_name");
        if (callerName == null)
            callerName = getIntent().getStringExtra("callerName");
        if (callerName == null)
            callerName = getIntent().getStringExtra("display_name");

        callType = getIntent().getStringExtra("call_type");
        if (callType == null)
            callType = getIntent().getStringExtra("type");

        callerId = getIntent().getStringExtra("caller_id");
        callerType = CallTypes.canonical(getIntent().getStringExtra("caller_type"));
        roomId = getIntent().getStringExtra("room_id");
        if (roomId == null)
            roomId = getIntent().getStringExtra("roomId");

        // A missing name is shown as "Someone", but callerName itself stays null and is passed
        // that way in the hand-off intent.
        tvCallerName.setText(callerName != null ? callerName : "Someone");

        if ("video".equals(callType)) {
            tvCallType.setText("Incoming Video Call");
            tvBottomAction.setText("Voice Only");
            ivAnswer.setImageResource(R.drawable.ic_camera);
            ivCallerAvatar.setVisibility(View.VISIBLE);
        } else {
            tvCallType.setText("Incoming Voice Call");
            tvBottomAction.setText("Message");
            ivAnswer.setImageResource(R.drawable.ic_phone_answer);
            ivCallerAvatar.setVisibility(View.VISIBLE);
        }

        // No full background, just the gradient overlay
        if (ivFullBackground != null)
            ivFullBackground.setVisibility(View.GONE);
        if (vGradientOverlay != null)
            vGradientOverlay.setAlpha(1.0f);

        // Start with everything hidden
        if (vPulse1 != null)
            vPulse1.setVisibility(View.GONE);
        if (vPulse2 != null)
            vPulse2.setVisibility(View.GONE);
        if (vPulse3 != null)
            vPulse3.setVisibility(View.GONE);
    }

    // Scales and fades the pulse layers with the ringing amplitude
    private void updatePulseLevel(float rawAmplitude) {
        if ("video".equals(callType))
            return; // Skip for video

        // Smoothing for a fluid response
        float smoothing = 0.4f;
        // Each call blends 40% of the new amplitude with 60% of the last level. From rest, a raw
        // value of 1.0 gives a level of 0.4, a square root of about 0.632, and a scale of 1.1 +
        // 0.632 × 2.5 ≈ 2.68.
        lastPulseLevel = (rawAmplitude * smoothing) + (lastPulseLevel * 0.6f);

        // Sensitivity: Small voice input triggers noticeable movement
        float pulseLevel = Math.max((float) Math.sqrt(lastPulseLevel), 0.05f);

        // Base breathing effect plus dynamic range
        float baseScale = 1.1f;
        float maxGrowth = 2.5f;
        float targetScale = baseScale + (pulseLevel * maxGrowth);

        // The view changes are posted to the UI thread so this method can be called from any
        // thread.
        runOnUiThread(() -> {
            // Adjust transparency & scale for each layer
            if (vPulse1 != null) {
                vPulse1.setAlpha(0.3f + (pulseLevel * 0.5f));
                vPulse1.setScaleX(targetScale);
                vPulse1.setScaleY(targetScale);
            }
            if (vPulse2 != null) {
                vPulse2.setAlpha(0.2f + (pulseLevel * 0.4f));
                vPulse2.setScaleX(targetScale * 1.35f);
                vPulse2.setScaleY(targetScale * 1.35f);
            }
            if (vPulse3 != null) {
                vPulse3.setAlpha(0.1f + (pulseLevel * 0.3f));
                vPulse3.setScaleX(targetScale * 1.7f);
                vPulse3.setScaleY(targetScale * 1.7f);
            }
        });
    }

    private void checkNotificationPermission() {
        // API 33 is where POST_NOTIFICATIONS became a runtime permission; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        2003);
            }
        }
    }

    private void startRinging() {
        Log.d("IncomingCall", "startRinging: Sound disabled by request");
    }

    private void onRingingAmplitude(float amplitude) {
        runOnUiThread(() -> updatePulseLevel(amplitude));
    }

    /**
     * Releases each ringing resource that is set, each one behind a null check. It is called from
     * decline, answer, socket events and onDestroy, so repeated calls must be harmless.
     */
    private void stopRinging() {
        if (audioVisualizerHelper != null) {
            audioVisualizerHelper.stopMonitoring();
        }
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                // Exceptions from stop or release are swallowed so cleanup still reaches the
                // vibrator and audio focus. The field is then nulled so a second call skips the
                // player.
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
        }
        if (vibrator != null)
            vibrator.cancel();

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // API 26 and later with a stored focus request abandon that request; otherwise the
            // older call with a null listener is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                am.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                am.abandonAudioFocus(null);
            }
        }
    }

    /**
     * A video call answered with video needs the microphone and camera; a voice call or a
     * downgraded video call needs only the microphone. If any of them is missing, all are
     * requested together and the answer continues in onRequestPermissionsResult.
     */
    private void acceptCall(boolean downgradeToAudio) {
        pendingDowngrade = downgradeToAudio; // kept for the permission answer
        String[] permissions;
        if ("video".equals(callType) && !downgradeToAudio) {
            permissions = new String[] { Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA };
        } else {
            permissions = new String[] { Manifest.permission.RECORD_AUDIO };
        }

        boolean granted = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            proceedToCall(downgradeToAudio);
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Stops ringing and reports "accepted" before handing off. The foreground service is stopped
     * inside a try block, so a failure there does not block the hand-off.
     */
    private void proceedToCall(boolean downgradeToAudio) {
        stopRinging();
        sendResponse("accepted");
        try {
            CallForegroundService.Companion.stop(this);
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(this, ActiveCallActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("display_name", callerName);
        // A downgrade sends "audio" as the call type; otherwise the original type passes through.
        // The caller becomes the receiver for the next screen, with "user" as its type when none
        // was given, and is_caller false marks this side as the one answering.
        intent.putExtra("call_type", downgradeToAudio ? "audio" : callType);
        intent.putExtra("receiver_id", callerId);
        intent.putExtra("receiver_type", callerType != null ? callerType : "user");
        intent.putExtra("is_caller", false);
        intent.putExtra("is_accepted", true);
        // Must be set before finish, because onDestroy reads it to decide whether to clear the
        // active call.
        movingToActiveCall = true;
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, which happens when the request is interrupted, counts as
            // denied. Otherwise every result must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                proceedToCall(pendingDowngrade);
            } else {
                // On denial the screen stays open, so the user can swipe again, which asks for the
                // permissions again.
                Toast.makeText(this, "Microphone and camera are needed to answer", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same order as the answer path: stop ringing, report "rejected", stop the
     * foreground service, then close.
     */
    private void declineCall() {
        stopRinging();
        sendResponse("rejected");
        try {
            CallForegroundService.Companion.stop(this);
        } catch (Exception ignored) {
        }
        finish();
    }

    /**
     * Builds a call_response payload: "from" is this rider, "to" is the caller with its canonical
     * type, plus the status and room id. It emits at once when connected, and still emits when
     * disconnected if the screen is closing. Otherwise it calls itself again after one second
     * until one of those cases holds.
     */
    private void sendResponse(String status) {
        try {
            String riderId = getSharedPreferences("app_prefs", MODE_PRIVATE).getString("rider_id", "0");
            // Without a stored rider id nothing is sent and no retry is scheduled.
            if ("0".equals(riderId))
                return;

            if (!SocketManager.getInstance().isConnected()) {
                SocketManager.getInstance().connect(riderId);
            }

            JSONObject data = new JSONObject();
            JSONObject from = new JSONObject();
            from.put("id", riderId);
            from.put("type", "rider");
            JSONObject to = new JSONObject();
            to.put("id", callerId);
            to.put("type", CallTypes.canonical(callerType));
            data.put("from", from);
            data.put("to", to);
            data.put("status", status);
            data.put("roomId", roomId);

            if (SocketManager.getInstance().isConnected()) {
                SocketManager.getInstance().emit("call_response", data);
                Log.d("IncomingCall", "Sent Rider call_response: " + status);
            } else if (isFinishing() || isDestroyed()) {
                // the screen is gone: the socket's queue sends it once connected, and the retries end
                SocketManager.getInstance().emit("call_response", data);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> sendResponse(status), 1000);
            }
        } catch (Exception e) {
            // Any JSON or socket exception ends this attempt without scheduling a retry.
            e.printStackTrace();
        }
    }

    // Listeners
    private Emitter.Listener cancelListener;
    private Emitter.Listener endListener;
    private Emitter.Listener endSignalListener;

    /**
     * Each of the three listeners ignores events for other rooms, stops ringing on the socket's
     * thread, then finishes on the UI thread. The fields keep these exact listener objects so
     * onDestroy can remove them.
     */
    private void listenForCallCancel() {
        cancelListener = args -> {
            if (!matchesRoom(args))
                return;
            stopRinging();
            runOnUiThread(this::finish);
        };
        endListener = args -> {
            if (!matchesRoom(args))
                return;
            stopRinging();
            runOnUiThread(this::finish);
        };
        endSignalListener = args -> {
            if (!matchesRoom(args))
                return;
            stopRinging();
            runOnUiThread(this::finish);
        };

        SocketManager.getInstance().on("call_cancelled", cancelListener);
        SocketManager.getInstance().on("call_ended", endListener);
        SocketManager.getInstance().on("end_call_signal", endSignalListener);
    }

    /**
     * Treats an event as belonging to this room unless it carries a different non-empty room id,
     * checking "roomId" first and then "room_id". Missing args, a non-JSON payload or an exception
     * all count as a match. Example: {"roomId":"A"} with roomId "B" returns false, while {}
     * returns true.
     */
    private boolean matchesRoom(Object[] args) {
        try {
            if (args == null || args.length == 0 || !(args[0] instanceof JSONObject))
                return true;
            JSONObject data = (JSONObject) args[0];
            String sid = data.optString("roomId", data.optString("room_id", ""));
            return sid.isEmpty() || sid.equals(roomId);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        stopRinging();
        // Only clear the active call when this screen wasn't handed off to
        // ActiveCallActivity, nor answered busy for another call that is still on.
        if (!movingToActiveCall && !CallManager.getInstance().isBusy(roomId)) {
            CallManager.getInstance().clearActiveCall();
        }
        // The listeners are removed so a later event cannot finish a destroyed screen. They are
        // null when onCreate took the busy path.
        if (cancelListener != null)
            SocketManager.getInstance().off("call_cancelled", cancelListener);
        if (endListener != null)
            SocketManager.getInstance().off("call_ended", endListener);
        if (endSignalListener != null)
            SocketManager.getInstance().off("end_call_signal", endSignalListener);
        super.onDestroy();
    }
}
