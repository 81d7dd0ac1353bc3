/*
 * Shows a single story full-screen, either an image loaded from a Uri string or plain text, both
 * read from the launching intent's extras. If both extras are present, the image wins and the text
 * container is hidden; the close icon finishes the activity.
 */
package com.velvirex.servicemanapp.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvirex.servicemanapp.R;

public class StoryViewActivity extends AppCompatActivity {
    private ImageView ivStoryContent, ivClose;
    private TextView tvStoryText, tvViewCount;
    private FrameLayout flTextStoryContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_view);

        ivStoryContent = findViewById(R.id.ivStoryContent);
        ivClose = findViewById(R.id.ivClose);
        tvStoryText = findViewById(R.id.tvStoryText);
        tvViewCount = findViewById(R.id.tvViewCount);
        flTextStoryContainer = findViewById(R.id.flTextStoryContainer);

        String imageUriStr = getIntent().getStringExtra("STORY_IMAGE_URI");
        String textStory = getIntent().getStringExtra("STORY_TEXT");

        // When neither extra is present, both views keep the visibility the layout gives them.
        if (imageUriStr != null) {
            ivStoryContent.setVisibility(View.VISIBLE);
            flTextStoryContainer.setVisibility(View.GONE);
            ivStoryContent.setImageURI(Uri.parse(imageUriStr));
        } else if (textStory != null) {
            ivStoryContent.setVisibility(View.GONE);
            flTextStoryContainer.setVisibility(View.VISIBLE);
            tvStoryText.setText(textStory);
        }

        ivClose.setOnClickListener(v -> finish());
    }
}
