/*
 * Shows a grid of service cards built in code, one per name in serviceNames, under a welcome line
 * with the rider's stored name. Tapping a card saves its lower-cased name as the selected mode in
 * the "ServiceManPrefs" preferences. It then opens MainActivity with that mode and a skip_login
 * flag, and closes this screen.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.velvirex.servicemanapp.MainActivity;
import com.velvirex.servicemanapp.R;

public class ModeSelectionActivity extends AppCompatActivity {

    /**
     * One preferences file serves both the rider name read and the mode write here.
     */
    private static final String PREFS_NAME = "ServiceManPrefs";
    private static final String PREFS_MODE = "selected_service_mode";

    private GridLayout gridServices;
    private TextView tvRiderName;

    /**
     * This order sets the card order in the grid. Each name, lower-cased, is the mode value that
     * is stored and passed on; for example, "Signboard" becomes "signboard".
     */
    private String[] serviceNames = {
            "Courier", "Laundry", "Cleaner", "Technician", "Ride",
            "Water", "Shop", "Signboard", "Emergency"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_orange));
        setContentView(R.layout.activity_mode_selection);

        initViews();
        setupServiceModes();
        loadRiderName();
    }

    private void initViews() {
        gridServices = findViewById(R.id.gridServices);
        tvRiderName = findViewById(R.id.tvRiderName);
    }

    private void loadRiderName() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "Rider" is shown when no name is stored.
        String riderName = prefs.getString("user_name", "Rider");
        tvRiderName.setText("Welcome, " + riderName);
    }

    private void setupServiceModes() {
        // Clear existing views first to avoid duplicates
        gridServices.removeAllViews();

        for (String serviceName : serviceNames) {
            // Create CardView for each service
            CardView cardView = new CardView(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 with a column weight of 1 makes each card stretch to an equal share of
            // the row's width instead of sizing to its text.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            // These margins, the radius and the padding are raw pixel values, so they look smaller
            // on denser screens.
            params.setMargins(12, 12, 12, 12);
            cardView.setLayoutParams(params);
            cardView.setRadius(16f);
            cardView.setCardElevation(4f);
            cardView.setUseCompatPadding(true);

            // Create TextView for service name
            TextView textView = new TextView(this);
            textView.setText(serviceName);
            textView.setTextSize(16f);
            textView.setTextColor(ContextCompat.getColor(this, android.R.color.white)); // White text
            textView.setPadding(32, 32, 32, 32);
            textView.setGravity(Gravity.CENTER);
            // Set background color (primary orange)
            textView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.primary_orange));

            cardView.addView(textView);
            // serviceName is a new variable on each pass of the loop, so each card's click
            // listener captures its own name.
            cardView.setOnClickListener(v -> selectMode(serviceName));

            gridServices.addView(cardView);
        }
    }

    private void selectMode(String mode) {
        // Save selected mode to SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply saves the value in the background; the same lower-cased value also goes into the
        // intent extra.
        prefs.edit().putString(PREFS_MODE, mode.toLowerCase()).apply();

        // Start MainActivity (Rider Dashboard)
        Intent intent = new Intent(ModeSelectionActivity.this, MainActivity.class);
        intent.putExtra("skip_login", true);
        intent.putExtra("service_mode", mode.toLowerCase());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }
}
