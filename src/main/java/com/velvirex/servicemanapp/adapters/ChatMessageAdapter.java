/*
 * Renders chat messages as sent or received bubbles, each showing text, an image or a voice clip
 * player, and plays voice clips through one shared MediaPlayer. onBindViewHolder picks the holder
 * by the message's isMine flag, fades in rows not shown before, and lets the holder fill its
 * views. A tap on a play button goes to playVoice, which either pauses or resumes the clip at that
 * position, or stops it and starts a new one. stopPlaying is the one place that releases the
 * player and resets the icon and seek bar it was driving. A Handler loop moves the seek bar every
 * 100 ms while playback runs.
 */
package com.velvirex.servicemanapp.adapters;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.models.ChatMessage;

import java.io.IOException;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ChatMessage> messageList;
    private static final int TYPE_SENT = 1;
    private static final int TYPE_RECEIVED = 2;
    /**
     * Highest position already faded in. -1 means none, so the first bind at position 0 animates.
     */
    private int lastPosition = -1;

    /**
     * At most one player exists at a time, and this is null when nothing is loaded.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the clip loaded in mediaPlayer, or -1 when none is.
     */
    private int playingPosition = -1;
    /**
     * Carries the periodic seek bar updates, and its queue is cleared by stopPlaying.
     */
    private Handler handler = new Handler();
    /**
     * Views of the row driving playback, kept so stopPlaying can reset them even after another row
     * has started.
     */
    private ImageView currentPlayPauseIcon;
    private SeekBar currentSeekBar;

    public ChatMessageAdapter(Context context, List<ChatMessage> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    @Override
    public int getItemViewType(int position) {
        return messageList.get(position).isMine() ? TYPE_SENT : TYPE_RECEIVED;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any type other than TYPE_SENT gets the received layout.
        if (viewType == TYPE_SENT) {
            return new SentViewHolder(inflater.inflate(R.layout.item_message_sent, parent, false));
        } else {
            return new ReceivedViewHolder(inflater.inflate(R.layout.item_message_received, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messageList.get(position);
        setAnimation(holder.itemView, position);

        if (holder instanceof SentViewHolder) {
            ((SentViewHolder) holder).bind(message, position);
        } else if (holder instanceof ReceivedViewHolder) {
            ((ReceivedViewHolder) holder).bind(message, position);
        }
    }

    /**
     * Rows fade in only when binding reaches a new, higher position. After positions 0 to 9 are
     * shown, rebinding 4 does nothing, but binding 10 animates and moves lastPosition to 10.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // the playing row's views go to another message: the playback stops with them
        if (currentSeekBar != null && holder.itemView.findViewById(R.id.voiceSeekBar) == currentSeekBar) {
            stopPlaying();
        }
    }

    /**
     * Appends to the shared list and notifies only the new last index, so existing rows keep their
     * positions and the position captured by a playing row still points at the same message.
     */
    public void addMessage(ChatMessage message) {
        messageList.add(message);
        notifyItemInserted(messageList.size() - 1);
    }

    class SentViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage, tvTime;
        ImageView ivStatus, ivPlayPause, ivMessageImage;
        LinearLayout llVoicePlayer;
        SeekBar voiceSeekBar;

        SentViewHolder(View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            llVoicePlayer = itemView.findViewById(R.id.llVoicePlayer);
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            voiceSeekBar = itemView.findViewById(R.id.voiceSeekBar);
            ivMessageImage = itemView.findViewById(R.id.ivMessageImage);
        }

        /**
         * Checks voice, then image, then text, and the first matching flag wins. Each branch hides
         * the other two views so a recycled bubble shows only one kind of content.
         */
        void bind(ChatMessage message, int position) {
            if (message.isVoice()) {
                tvMessage.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.GONE);
                llVoicePlayer.setVisibility(View.VISIBLE);
                // The position is captured at bind time, and playVoice compares it with
                // playingPosition to decide between toggling and starting anew.
                ivPlayPause.setOnClickListener(v -> {
                    if (message.getVoicePath() != null) {
                        playVoice(message.getVoicePath(), position, ivPlayPause, voiceSeekBar);
                    }
                });
            } else if (message.isImage()) {
                tvMessage.setVisibility(View.GONE);
                llVoicePlayer.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.VISIBLE);
                ivMessageImage.setImageURI(Uri.parse(message.getImageUrl()));
            } else {
                tvMessage.setVisibility(View.VISIBLE);
                llVoicePlayer.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.GONE);
                tvMessage.setText(message.getContent());
            }
            tvTime.setText(message.getTimestamp());
            // Every sent bubble gets the same status drawable. The view is optional in the layout,
            // hence the null check.
            if (ivStatus != null) ivStatus.setImageResource(R.drawable.ic_star_filled);
        }
    }

    class ReceivedViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage, tvTime;
        ImageView ivPlayPause, ivMessageImage;
        LinearLayout llVoicePlayer;
        SeekBar voiceSeekBar;

        ReceivedViewHolder(View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            llVoicePlayer = itemView.findViewById(R.id.llVoicePlayer);
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            voiceSeekBar = itemView.findViewById(R.id.voiceSeekBar);
            ivMessageImage = itemView.findViewById(R.id.ivMessageImage);
        }

        /**
         * Same three-way choice as the sent bubble, without a status icon.
         */
        void bind(ChatMessage message, int position) {
            if (message.isVoice()) {
                tvMessage.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.GONE);
                llVoicePlayer.setVisibility(View.VISIBLE);
                ivPlayPause.setOnClickListener(v -> {
                    if (message.getVoicePath() != null) {
                        playVoice(message.getVoicePath(), position, ivPlayPause, voiceSeekBar);
                    }
                });
            } else if (message.isImage()) {
                tvMessage.setVisibility(View.GONE);
                llVoicePlayer.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.VISIBLE);
                ivMessageImage.setImageURI(Uri.parse(message.getImageUrl()));
            } else {
                tvMessage.setVisibility(View.VISIBLE);
                llVoicePlayer.setVisibility(View.GONE);
                ivMessageImage.setVisibility(View.GONE);
                tvMessage.setText(message.getContent());
            }
            tvTime.setText(message.getTimestamp());
        }
    }

    /**
     * Tapping row 5 while row 5 plays pauses it, and tapping again resumes it and restarts the
     * seek bar loop. Tapping row 7 instead stops and releases row 5's player before loading row
     * 7's file.
     */
    private void playVoice(String path, int position, ImageView ivPlayPause, SeekBar seekBar) {
        if (playingPosition == position) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                ivPlayPause.setImageResource(R.drawable.ic_play_arrow);
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
                ivPlayPause.setImageResource(R.drawable.ic_pause);
                updateSeekBar(seekBar);
            }
            return;
        }

        // Releases any previous player and resets its row's views before the fields are pointed at
        // the new row.
        stopPlaying();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            mediaPlayer.setDataSource(path);
            // prepare blocks on the calling thread until the source is ready, and getDuration
            // below needs a prepared player.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The tracking fields are set only after start succeeds, so a failure leaves them at
            // their stopped values.
            playingPosition = position;
            currentPlayPauseIcon = ivPlayPause;
            currentSeekBar = seekBar;

            ivPlayPause.setImageResource(R.drawable.ic_pause);
            // Seek bar max and progress are both in milliseconds, so progress maps straight to
            // getCurrentPosition.
            seekBar.setMax(mediaPlayer.getDuration());
            updateSeekBar(seekBar);

            // When the clip ends, the player is released and the row returns to its play icon and
            // zero progress.
            mediaPlayer.setOnCompletionListener(mp -> stopPlaying());
        } catch (IOException | RuntimeException e) {
            Log.e("AudioPlayer", "Playback failed", e);
            stopPlaying(); // releases the player that could not play
        }
    }

    /**
     * Can be called when nothing is loaded. Only the non-null parts are reset, and playingPosition
     * always ends at -1.
     */
    private void stopPlaying() {
        handler.removeCallbacksAndMessages(null); // the seek bar updates stop with the playback
        if (mediaPlayer != null) {
            try {
                // stop can throw when the player never reached a prepared or started state, as
                // after a failed setDataSource. The release below must still run.
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentPlayPauseIcon != null) {
            currentPlayPauseIcon.setImageResource(R.drawable.ic_play_arrow);
        }
        if (currentSeekBar != null) {
            currentSeekBar.setProgress(0);
        }
        playingPosition = -1;
    }

    /**
     * Reschedules itself every 100 ms while the player is playing. A pause ends the loop because
     * the next call finds isPlaying false.
     */
    private void updateSeekBar(SeekBar seekBar) {
        if (!seekBar.isAttachedToWindow()) {
            stopPlaying(); // the chat screen was left while it played
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(() -> updateSeekBar(seekBar), 100);
        }
    }
}
