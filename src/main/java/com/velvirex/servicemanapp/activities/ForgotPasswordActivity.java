/*
 * Shows the forgot-password screen. The back icon and the login link both close it, and the
 * send-code button opens SecurityCodeMethodActivity while this screen stays in the back stack.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvirex.servicemanapp.R;

public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        Button btnSendCode = findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(v -> {
            startActivity(new Intent(this, SecurityCodeMethodActivity.class));
        });

        TextView tvLogin = findViewById(R.id.tvLogin);
        // The login link only finishes this activity, which returns to the screen that launched it
        // instead of starting a new login screen.
        tvLogin.setOnClickListener(v -> finish());
    }
}
