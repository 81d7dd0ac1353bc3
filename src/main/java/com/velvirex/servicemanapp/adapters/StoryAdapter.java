/*
 * Renders a row of story tiles in three consecutive sections: a single "add story" tile at
 * position 0, then the stories posted in this session, then one tile per friend name. Posting
 * happens in a dialog. Image picking is handed to the host through OnImagePickRequest, which
 * returns the chosen Uri through OnImagePickedCallback. Posted stories live only in memory, newest
 * first, and the whole row is rebound after each post. getItemCount and onBindViewHolder rely on
 * the same position layout, so a change to one needs the same change in the other.
 */
package com.velvirex.servicemanapp.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.activities.StoryViewActivity;

import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {

    /**
     * Used for inflating layouts, building the dialog, showing toasts and starting the story
     * viewer.
     */
    private Context context;
    /**
     * Newest-first stories posted through the dialog; the entry at index i is shown at adapter
     * position i + 1.
     */
    private List<StoryModel> userStories = new ArrayList<>();
    /**
     * A copy of the constructor list, so later changes to the caller's list do not shift positions
     * here.
     */
    private List<String> friendNames;

    /**
     * As built by the post button, an image story sets only imageUri and a text story sets only
     * text; isTextStory tells which field to read.
     */
    public static class StoryModel {
        Uri imageUri;
        String text;
        boolean isTextStory;
        public StoryModel(Uri imageUri, String text, boolean isTextStory) {
            this.imageUri = imageUri;
            this.text = text;
            this.isTextStory = isTextStory;
        }
    }

    // Click listener for image gallery launcher from Activity
    public interface OnImagePickRequest {
        void onPickImage(OnImagePickedCallback callback);
    }
    /**
     * The host calls this with the Uri the user picked, possibly long after onPickImage returned.
     */
    public interface OnImagePickedCallback {
        void onImagePicked(Uri uri);
    }
    /**
     * Null until setImagePickListener is called; while it is null, the dialog's select-image
     * button does nothing.
     */
    private OnImagePickRequest listener;

    public StoryAdapter(Context context, List<String> storyList) {
        this.context = context;
        this.friendNames = new ArrayList<>(storyList);
    }

    public void setImagePickListener(OnImagePickRequest listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_story, parent, false));
    }

    /**
     * Maps a position to a section. For example, with 2 user stories and 3 friends, position 0 is
     * the add tile, positions 1–2 are user stories at indexes 0–1, and positions 3–5 are friends
     * at indexes 0–2. Each branch resets the visibility of every view because holders are recycled
     * across sections.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            // First Item is my "Add Story" button
            holder.tvName.setText("Story");
            holder.ivAddStory.setVisibility(View.VISIBLE);
            holder.ivProfile.setVisibility(View.INVISIBLE);
            holder.vOnlineStatus.setVisibility(View.GONE);
            holder.vStoryBorder.setBackgroundResource(R.drawable.circle_dashed_border);

            holder.itemView.setOnClickListener(v -> showCreateStoryDialog());

        } else if (position <= userStories.size()) {
            // User Story items
            StoryModel story = userStories.get(position - 1);
            holder.tvName.setText("My Story");
            holder.ivAddStory.setVisibility(View.GONE);
            holder.ivProfile.setVisibility(View.VISIBLE);
            holder.vOnlineStatus.setVisibility(View.GONE);
            holder.vStoryBorder.setBackgroundResource(R.drawable.circle_dashed_border);

            // Text stories have no image, so a circular preview bitmap is drawn from the text
            // instead.
            if (story.isTextStory) {
                Bitmap textBmp = createCircularTextBitmap(story.text);
                holder.ivProfile.setImageBitmap(textBmp);
            } else {
                holder.ivProfile.setImageURI(story.imageUri);
            }

            // The lambda captures this story; only one of the two extras is put, matching the
            // story kind.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, StoryViewActivity.class);
                if (story.isTextStory) {
                    intent.putExtra("STORY_TEXT", story.text);
                } else {
                    intent.putExtra("STORY_IMAGE_URI", story.imageUri.toString());
                }
                context.startActivity(intent);
            });

        } else {
            // Friends Story items
            int friendPos = position - userStories.size() - 1;
            // For example, with 2 user stories, position 3 gives friendPos 3 - 2 - 1 = 0.
            String name = friendNames.get(friendPos);
            holder.tvName.setText(name);
            holder.ivAddStory.setVisibility(View.GONE);
            holder.ivProfile.setVisibility(View.VISIBLE);
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
            holder.vOnlineStatus.setVisibility(View.VISIBLE);
            holder.vStoryBorder.setBackgroundResource(R.drawable.circle_dashed_border);

            holder.itemView.setOnClickListener(v -> {
                Toast.makeText(context, "Viewing " + name + "'s story", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Builds a fresh dialog on every add-tile click. Its views are looked up in the inflated
     * dialog layout, not in the row item.
     */
    private void showCreateStoryDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_upload_story, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        EditText etStoryText = dialogView.findViewById(R.id.etStoryText);
        TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
        View btnPostStory = dialogView.findViewById(R.id.btnPostStory);
        View btnSelectImage = dialogView.findViewById(R.id.btnSelectImage);
        ImageView ivSelectedPreview = dialogView.findViewById(R.id.ivSelectedImage);
        LinearLayout llPlaceholder = dialogView.findViewById(R.id.llImagePlaceholder);

        // A one-element array, so the picked-image callback can replace the value while the
        // lambdas still capture an effectively final local.
        final Uri[] selectedUri = new Uri[]{null};

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSelectImage.setOnClickListener(v -> {
            if (listener != null) {
                // Runs when the host reports a pick. It stores the Uri for posting, previews it
                // and hides the placeholder.
                listener.onPickImage(uri -> {
                    selectedUri[0] = uri;
                    ivSelectedPreview.setImageURI(uri);
                    llPlaceholder.setVisibility(View.GONE);
                });
            }
        });

        btnPostStory.setOnClickListener(v -> {
            String text = etStoryText.getText().toString().trim();
            // A post needs non-blank text or an image; text made only of whitespace counts as
            // empty after trim.
            if (!text.isEmpty() || selectedUri[0] != null) {
                // When both text and an image are given, the image story is kept and the text is
                // dropped.
                if (selectedUri[0] != null) {
                    // Inserting at index 0 puts the newest story at adapter position 1.
                    userStories.add(0, new StoryModel(selectedUri[0], null, false));
                } else {
                    userStories.add(0, new StoryModel(null, text, true));
                }
                // A full refresh is used because an insert shifts the positions of every later
                // user story and friend tile.
                notifyDataSetChanged();
                Toast.makeText(context, "Story Shared Successfully!", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                Toast.makeText(context, "Please add text or an image", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * Draws a 200×200 ARGB bitmap holding a filled circle of diameter 200 with short centred white
     * text.
     */
    private Bitmap createCircularTextBitmap(String text) {
        int size = 200;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#8B5CF6")); // Violet background circle
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(35f);
        paint.setTextAlign(Paint.Align.CENTER);

        // Small text chunk for preview
        String preview = text.length() > 8 ? text.substring(0, 6) + ".." : text;
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit vertically centred on the circle.
        canvas.drawText(preview, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);

        return output;
    }

    @Override
    public int getItemCount() {
        // One add tile plus both lists; for example, 2 stories and 3 friends give 2 + 1 + 3 = 6.
        return userStories.size() + 1 + friendNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile, ivAddStory;
        TextView tvName;
        View vOnlineStatus, vStoryBorder;

        public ViewHolder(View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivStoryProfile);
            ivAddStory = itemView.findViewById(R.id.ivAddStory);
            tvName = itemView.findViewById(R.id.tvStoryName);
            vOnlineStatus = itemView.findViewById(R.id.vOnlineStatus);
            vStoryBorder = itemView.findViewById(R.id.vStoryBorder);
        }
    }
}
