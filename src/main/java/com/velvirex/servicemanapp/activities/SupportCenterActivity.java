/*
 * Shows the support menu with a fixed status bar color, a back icon that finishes the screen, and
 * three cards. The help center and contact support cards each start their own activity, while the
 * feedback card has a listener with no body.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.velvirex.servicemanapp.R;

public class SupportCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#D84315"));

        setContentView(R.layout.activity_support_center);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CardView itemHelpCenter = findViewById(R.id.itemHelpCenter);
        CardView itemContactSupport = findViewById(R.id.itemContactSupport);
        CardView itemFeedback = findViewById(R.id.itemFeedback);

        itemHelpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the new screen without finishing this one, so going back returns to this
                // menu.
                Intent intent = new Intent(SupportCenterActivity.this, HelpCenterActivity.class);
                startActivity(intent);
            }
        });

        itemContactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportCenterActivity.this, ContactSupportActivity.class);
                startActivity(intent);
            }
        });

        itemFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
