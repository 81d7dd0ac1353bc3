/*
 * Shows the calling side's ringing screen for an outgoing audio or video call and waits on the
 * socket for the callee's answer. onCreate reads the call details from the intent, picks the audio
 * or video control set and registers handlers for call_status_update and call_ended. A status
 * update for this room either refreshes the status text or ends the screen, and accepted hands the
 * same room to ActiveCallActivity. Cancelling emits cancel_call and finishes. stopRingback runs on
 * each of these exits and again in onDestroy, which also unregisters both socket events.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.utils.AudioVisualizerHelper;
import com.velvirex.servicemanapp.utils.CallTypes;
import com.velvirex.servicemanapp.utils.SocketManager;

import org.json.JSONObject;

public class OutgoingCallActivity extends AppCompatActivity {

    /**
     * Call details are read once from the launch intent in onCreate; roomId identifies the call in
     * each socket message sent or matched here.
     */
    private String receiverName, receiverId, receiverType, callType, roomId;
    private TextView tvReceiverName, tvCallStatus;
    private ImageView ivCancelCall, ivMute, ivSpeaker, ivKeypad, ivAddCall, ivSelfPreview;
    private View llAudioControls, llVideoControls;
    private ImageView ivCameraOutgoing, ivMicOutgoing, ivEndCallOutgoing;
    private MediaPlayer mediaPlayer;
    /**
     * On/off state for the two audio controls; updateControlUI reads them to choose icons and
     * tints.
     */
    private boolean isMuted = false, isSpeakerOn = false;
    
    private View vPulse1, vPulse2, vPulse3;
    /**
     * Smoothed pulse level carried between updatePulseLevel calls; it starts at 0, so the first
     * update grows from rest.
     */
    private float lastPulseLevel = 0f;
    private AudioVisualizerHelper audioVisualizerHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show over the lock screen, wake the screen and keep it on while ringing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_outgoing_call);

        receiverName = getIntent().getStringExtra("receiver_name");
        receiverId = getIntent().getStringExtra("receiver_id");
        // receiverType is normalised through CallTypes.canonical here, and the result is what
        // cancel_call and ActiveCallActivity receive.
        receiverType = CallTypes.canonical(getIntent().getStringExtra("receiver_type"));
        roomId = getIntent().getStringExtra("room_id");
        callType = getIntent().getStringExtra("call_type");

        tvReceiverName = findViewById(R.id.tvReceiverName);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        ivCancelCall = findViewById(R.id.ivCancelCall);
        ivMute = findViewById(R.id.ivMute);
        ivSpeaker = findViewById(R.id.ivSpeaker);
        ivKeypad = findViewById(R.id.ivKeypad);
        ivAddCall = findViewById(R.id.ivAddCall);
        ivSelfPreview = findViewById(R.id.ivSelfPreview);
        llAudioControls = findViewById(R.id.llAudioControls);
        llVideoControls = findViewById(R.id.llVideoControls);
        ivCameraOutgoing = findViewById(R.id.ivCameraOutgoing);
        ivMicOutgoing = findViewById(R.id.ivMicOutgoing);
        ivEndCallOutgoing = findViewById(R.id.ivEndCallOutgoing);
        vPulse1 = findViewById(R.id.vPulse1);
        vPulse2 = findViewById(R.id.vPulse2);
        vPulse3 = findViewById(R.id.vPulse3);

        // Falls back to "User" when the intent carries no name.
        tvReceiverName.setText(receiverName != null ? receiverName : "User");

        // Only the exact string "video" selects the video layout; a null or any other call_type
        // gets the audio layout and the ringing text.
        if ("video".equals(callType)) {
            tvCallStatus.setText("Connecting Video...");
            llAudioControls.setVisibility(View.GONE);
            ivCancelCall.setVisibility(View.GONE); // Hide standard cancel if we use the red button
            llVideoControls.setVisibility(View.VISIBLE);
            ivSelfPreview.setVisibility(View.VISIBLE);
        } else {
            tvCallStatus.setText("Ringing...");
            llAudioControls.setVisibility(View.VISIBLE);
            ivCancelCall.setVisibility(View.VISIBLE);
            llVideoControls.setVisibility(View.GONE);
            ivSelfPreview.setVisibility(View.GONE);
        }

        // The audio cancel button and the video red button both end the call the same way, through
        // cancelCall.
        ivCancelCall.setOnClickListener(v -> cancelCall());
        
        if (ivEndCallOutgoing != null) {
            ivEndCallOutgoing.setOnClickListener(v -> cancelCall());
        }
        
        if (ivCameraOutgoing != null) {
            ivCameraOutgoing.setOnClickListener(v -> Toast.makeText(this, "Camera toggle", Toast.LENGTH_SHORT).show());
        }
        
        if (ivMicOutgoing != null) {
            ivMicOutgoing.setOnClickListener(v -> Toast.makeText(this, "Mic toggle", Toast.LENGTH_SHORT).show());
        }
        
        if (ivMute != null) {
            ivMute.setOnClickListener(v -> toggleMute());
        }
        if (ivSpeaker != null) {
            ivSpeaker.setOnClickListener(v -> toggleSpeaker());
        }
        if (ivKeypad != null) {
            ivKeypad.setOnClickListener(v -> Toast.makeText(this, "Keypad coming soon", Toast.LENGTH_SHORT).show());
        }
        if (ivAddCall != null) {
            ivAddCall.setOnClickListener(v -> Toast.makeText(this, "Add call coming soon", Toast.LENGTH_SHORT).show());
        }

        // Handlers are registered after every view field is assigned, since the callbacks write to
        // tvCallStatus.
        listenForResponse();
    }

    /**
     * Flips isMuted and redraws the control row so the mute icon and tint match.
     */
    private void toggleMute() {
        isMuted = !isMuted;
        updateControlUI();
    }

    /**
     * Applies the flipped flag to the device speakerphone through AudioManager before redrawing;
     * if the service is unavailable, only the icon tint changes.
     */
    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(isSpeakerOn);
        }
        updateControlUI();
    }

    private void listenForResponse() {
        SocketManager.getInstance().on("call_status_update", args -> {
            try {
                // A payload that is not a JSONObject, or that lacks status or roomId, throws here,
                // and the catch below drops the event.
                JSONObject data = (JSONObject) args[0];
                String status = data.getString("status");
                String sid = data.getString("roomId");
                
                // Updates for other rooms are ignored, so a stale or parallel call cannot close
                // this screen; unknown status values also fall through untouched.
                if (sid.equals(roomId)) {
                    if (status.equals("ringing")) {
                        // View changes are posted with runOnUiThread because this callback may run
                        // off the main thread.
                        runOnUiThread(() -> tvCallStatus.setText("Ringing..."));
                    } else if (status.equals("accepted")) {
                        // The ringback is stopped before the hand-over so no tone or level
                        // monitoring outlives this screen.
                        stopRingback();
                        // Navigate to ActiveCallActivity
                        Intent intent = new Intent(this, ActiveCallActivity.class);
                        intent.putExtra("room_id", roomId);
                        intent.putExtra("display_name", receiverName);
                        intent.putExtra("call_type", callType);
                        intent.putExtra("receiver_id", receiverId);
                        intent.putExtra("receiver_type", receiverType);
                        // Marks the hand-over as coming from the calling side; room, name, call
                        // type and peer id and type are forwarded unchanged.
                        intent.putExtra("is_caller", true);
                        startActivity(intent);
                        // finish() closes the ring screen so Back from the active call does not
                        // return here, and onDestroy then removes the socket handlers.
                        finish();
                    } else if (status.equals("rejected")) {
                        stopRingback();
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Call Rejected", Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    } else if (status.equals("busy")) {
                        stopRingback();
                        runOnUiThread(() -> {
                            Toast.makeText(this, "User is busy", Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // call_ended is only logged here; the ring screen closes on call_status_update
        // (accepted / rejected / busy) or when the user cancels.
        SocketManager.getInstance().on("call_ended", args -> {
            // Ignores events once the screen is closing, since handlers can still fire before
            // onDestroy removes them.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            try {
                JSONObject data = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
                String sid = "";
                if (data != null) {
                    // The room id is read from roomId, then room_id, then empty; for example
                    // {"room_id":"r1"} gives "r1". An empty id is treated like a match.
                    sid = data.optString("roomId", data.optString("room_id", ""));
                }
                if (sid.isEmpty() || sid.equals(roomId)) {
                    Log.d("OutgoingCall", "Ignoring call_ended while on outgoing ring screen for " + roomId);
                }
            } catch (Exception e) {
                Log.w("OutgoingCall", "call_ended parse", e);
            }
        });
    }

    /**
     * Maps an audio level to the scale and alpha of three pulse rings. The level is smoothed as
     * 60% old plus 40% new, square-rooted to lift quiet input, and floored at 0.05. Example: from
     * rest, level 1 gives smooth 0.4 and a root of about 0.63, so scale is 1.1 + 0.63 × 2.5 ≈
     * 2.68. The rings then scale to about 2.68, 3.62 and 4.56, and ring 1 alpha is about 0.62.
     * Silence gives scale 1.225.
     */
    private void updatePulseLevel(float level) {
        // No pulse animation for video calls
        if ("video".equals(callType)) return;

        // Audio Call Pulse Logic
        float smoothLevel = lastPulseLevel * 0.6f + level * 0.4f;
        lastPulseLevel = smoothLevel;
        float finalLevel = Math.max((float) Math.sqrt(smoothLevel), 0.05f);

        final float scaleFactor = 1.1f + (finalLevel * 2.5f);
        
        runOnUiThread(() -> {
            if (vPulse1 != null) {
                vPulse1.setAlpha(0.3f + finalLevel * 0.5f);
                vPulse1.setScaleX(scaleFactor);
                vPulse1.setScaleY(scaleFactor);
            }
            if (vPulse2 != null) {
                vPulse2.setAlpha(0.2f + finalLevel * 0.4f);
                vPulse2.setScaleX(scaleFactor * 1.35f);
                vPulse2.setScaleY(scaleFactor * 1.35f);
            }
            if (vPulse3 != null) {
                vPulse3.setAlpha(0.1f + finalLevel * 0.3f);
                vPulse3.setScaleX(scaleFactor * 1.7f);
                vPulse3.setScaleY(scaleFactor * 1.7f);
            }
        });
    }

    /**
     * Redraws the audio control row from isMuted and isSpeakerOn: an active control gets the
     * orange icon tint and the others black, all on the same light circle. Muting also swaps the
     * icon between ic_mic and ic_microphone.
     */
    private void updateControlUI() {
        int themeOrange = Color.parseColor("#D83C0B");
        int themeBlack = Color.parseColor("#000000"); // Standard black
        int circleGray = Color.parseColor("#FAF3F3"); // Light gray for circles

        // Mute
        if (ivMute != null) {
            ivMute.setBackgroundTintList(ColorStateList.valueOf(circleGray));
            ivMute.setImageTintList(ColorStateList.valueOf(isMuted ? themeOrange : themeBlack));
            ivMute.setImageResource(isMuted ? R.drawable.ic_mic : R.drawable.ic_microphone);
        }

        // Speaker
        if (ivSpeaker != null) {
            ivSpeaker.setBackgroundTintList(ColorStateList.valueOf(circleGray));
            ivSpeaker.setImageTintList(ColorStateList.valueOf(isSpeakerOn ? themeOrange : themeBlack));
        }

        // Keypad & Add Call background
        if (ivKeypad != null) {
            ivKeypad.setBackgroundTintList(ColorStateList.valueOf(circleGray));
            ivKeypad.setImageTintList(ColorStateList.valueOf(themeBlack));
        }
        if (ivAddCall != null) {
            ivAddCall.setBackgroundTintList(ColorStateList.valueOf(circleGray));
            ivAddCall.setImageTintList(ColorStateList.valueOf(themeBlack));
        }
    }

    private void playRingback() {
        Log.d("OutgoingCall", "playRingback: Sound disabled by request");
    }

    private void updatePulseFromAmplitude(float amplitude) {
        runOnUiThread(() -> updatePulseLevel(amplitude));
    }

    /**
     * Stops level monitoring and releases the player if present, then nulls the field, so repeated
     * calls from a response, cancelCall and onDestroy do nothing extra.
     */
    private void stopRingback() {
        if (audioVisualizerHelper != null) {
            audioVisualizerHelper.stopMonitoring();
        }
        if (mediaPlayer != null) {
            try {
                // stop() is only called while playing; release() runs either way, and any
                // exception is swallowed so cleanup continues.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }

    /**
     * Sends cancel_call as {to: {id, type}, roomId}, with type falling back to "user" when
     * receiverType is null, then closes the screen; a JSON error is only printed and finish()
     * still runs.
     */
    private void cancelCall() {
        stopRingback();
        try {
            JSONObject data = new JSONObject();
            JSONObject to = new JSONObject();
            to.put("id", receiverId);
            to.put("type", receiverType != null ? receiverType : "user");
            data.put("to", to);
            data.put("roomId", roomId);
            SocketManager.getInstance().emit("cancel_call", data);
        } catch (Exception e) { e.printStackTrace(); }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Ringback stops and both socket handlers are removed here, so these handlers stop acting
        // on a screen that no longer exists.
        stopRingback();
        super.onDestroy();
        SocketManager.getInstance().off("call_status_update");
        SocketManager.getInstance().off("call_ended");
    }
}
