/*
 * Confirms a finished password change and sends the user back to the login screen.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.velvirex.servicemanapp.MainActivity;
import com.velvirex.servicemanapp.R;

public class PasswordChangedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_changed);

        Button btnBackToLogin = findViewById(R.id.btnBackToLogin);
        btnBackToLogin.setOnClickListener(v -> {
            Intent intent = new Intent(PasswordChangedActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the screens
            // above it instead of stacking a new copy; finish() also closes this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }
}
