/*
 * Displays a back arrow and a vertical list of notification messages: onCreate builds the list of
 * text lines and hands it to NotificationAdapter, which draws one row per string.
 */
package com.velvirex.servicemanapp.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.adapters.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ImageView btnBack = findViewById(R.id.btnBack);
        // Both views are null-checked, so a layout without the back arrow or the list still opens
        // without crashing, and the missing part is skipped.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        RecyclerView rvNotifications = findViewById(R.id.rvNotifications);
        if (rvNotifications != null) {
            // Without a layout manager the RecyclerView shows no rows; LinearLayoutManager stacks
            // them vertically, one under another.
            rvNotifications.setLayoutManager(new LinearLayoutManager(this));
            // Mock data for now
            List<String> mockNotifications = new ArrayList<>();
            mockNotifications.add("Your assigned parcel is ready for pickup");
            mockNotifications.add("Payment received for Order #ORD12345");
            mockNotifications.add("Welcome to the Rider App! Complete your profile to start earning.");
            mockNotifications.add("System maintenance scheduled for tonight at 12:00 AM.");
            
            NotificationAdapter adapter = new NotificationAdapter(mockNotifications);
            rvNotifications.setAdapter(adapter);
        }
    }
}
