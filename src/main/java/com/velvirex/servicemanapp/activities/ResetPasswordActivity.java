/*
 * Shows the reset-password layout on BaseActivity: back finishes the screen, and the reset button
 * opens PasswordChangedActivity.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.velvirex.servicemanapp.R;

public class ResetPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        Button btnResetPassword = findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(v -> {
            // This activity stays on the stack, so back from the next screen returns here.
            startActivity(new Intent(this, PasswordChangedActivity.class));
        });
    }
}
