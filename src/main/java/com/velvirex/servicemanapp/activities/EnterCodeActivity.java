/*
 * Shows the code entry screen. The back icon closes it and the submit button opens
 * ResetPasswordActivity, without reading or checking any entered code first.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.velvirex.servicemanapp.R;

public class EnterCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(v -> {
            // This screen is not finished, so backing out of the reset screen returns here.
            startActivity(new Intent(this, ResetPasswordActivity.class));
        });
    }
}
