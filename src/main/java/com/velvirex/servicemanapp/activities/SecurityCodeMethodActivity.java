/*
 * Offers two ways to receive a security code; each button opens EnterPhoneNumberActivity on top of
 * this screen, which stays on the back stack, and the back arrow closes it.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.velvirex.servicemanapp.R;

public class SecurityCodeMethodActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_code_method);

        // btnBack and both buttons are used without null checks, so the layout must define all
        // three ids or onCreate throws.
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        // Both methods currently continue to phone number entry
        Button btnPhoneCall = findViewById(R.id.btnPhoneCall);
        btnPhoneCall.setOnClickListener(v -> {
            Intent intent = new Intent(SecurityCodeMethodActivity.this, EnterPhoneNumberActivity.class);
            startActivity(intent);
        });

        Button btnEmail = findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(v -> {
             Intent intent = new Intent(SecurityCodeMethodActivity.this, EnterPhoneNumberActivity.class);
             startActivity(intent);
        });
    }
}
