/*
 * Lets the user switch twelve service roles on or off, saves each switch's state on the device,
 * and sends the full set of checked roles to the server after every change. onCreate builds the
 * screen, fills the switches from saved preferences in loadRoleStates, and only then attaches the
 * shared listener in setupListeners. The order matters because setChecked fires an attached
 * listener, so loading first keeps startup from rewriting preferences or calling the server. On
 * each toggle the listener stores that one role's value and calls syncRolesWithBackend, which
 * rebuilds the role list from every switch and sends it as a profile update.
 */
package com.velvirex.servicemanapp.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.api.ApiClient;
import com.velvirex.servicemanapp.api.ApiResponse;
import com.velvirex.servicemanapp.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddMultipleRoleActivity extends BaseActivity {

    private SwitchCompat switchShop, switchCourier, switchRide, switchMedicine;
    private SwitchCompat switchWater, switchLaundry, switchTechnician, switchCleaning;
    private SwitchCompat switchSignboard, switchOldBook, switchBranding, switchBooking;

    /**
     * The preference file's keys are the same role strings that are sent to the server, such as
     * "Shop" and "Old Book".
     */
    private static final String PREF_NAME = "service_man_roles";
    private static final String TAG = "AddMultipleRoleActivity";
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar in orange
        Window window = getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag must be set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int statusBarColor = Color.parseColor("#D84315");
        window.setStatusBarColor(statusBarColor);

        setContentView(R.layout.activity_add_multiple_role);

        // This must be assigned before loadRoleStates runs and before any switch can fire, because
        // the listener uses it without a null check.
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        initViews();
        loadRoleStates(); // LOAD SAVED STATES
        setupListeners();

        // The back icon may be missing from the layout, so it is wired only when found.
        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }
    }

    /**
     * Any lookup returns null if the layout lacks that id, which is why every later use of a
     * switch is guarded.
     */
    private void initViews() {
        switchShop = findViewById(R.id.switchShop);
        switchCourier = findViewById(R.id.switchCourier);
        switchRide = findViewById(R.id.switchRide);
        switchMedicine = findViewById(R.id.switchMedicine);
        switchWater = findViewById(R.id.switchWater);
        switchLaundry = findViewById(R.id.switchLaundry);
        switchTechnician = findViewById(R.id.switchTechnician);
        switchCleaning = findViewById(R.id.switchCleaning);
        switchSignboard = findViewById(R.id.switchSignboard);
        switchOldBook = findViewById(R.id.switchOldBook);
        switchBranding = findViewById(R.id.switchBranding);
        switchBooking = findViewById(R.id.switchBooking);
    }

    /**
     * A key that has never been written falls back to the default given here. On a fresh install
     * Shop shows checked and Technician unchecked, but nothing is stored or synced until the user
     * flips a switch.
     */
    private void loadRoleStates() {
        if (sharedPreferences == null) return;

        // Default roles should be ON (true), Additional roles should be OFF (false)
        if (switchShop != null) switchShop.setChecked(sharedPreferences.getBoolean("Shop", true));
        if (switchCourier != null) switchCourier.setChecked(sharedPreferences.getBoolean("Courier", true));
        if (switchRide != null) switchRide.setChecked(sharedPreferences.getBoolean("Ride", true));
        if (switchMedicine != null) switchMedicine.setChecked(sharedPreferences.getBoolean("Medicine", true));
        if (switchWater != null) switchWater.setChecked(sharedPreferences.getBoolean("Water", true));
        if (switchLaundry != null) switchLaundry.setChecked(sharedPreferences.getBoolean("Laundry", true));

        if (switchTechnician != null) switchTechnician.setChecked(sharedPreferences.getBoolean("Technician", false));
        if (switchCleaning != null) switchCleaning.setChecked(sharedPreferences.getBoolean("Cleaning", false));
        if (switchSignboard != null) switchSignboard.setChecked(sharedPreferences.getBoolean("Signboard", false));
        if (switchOldBook != null) switchOldBook.setChecked(sharedPreferences.getBoolean("Old Book", false));
        if (switchBranding != null) switchBranding.setChecked(sharedPreferences.getBoolean("Branding", false));
        if (switchBooking != null) switchBooking.setChecked(sharedPreferences.getBoolean("Booking", false));
    }

    private void setupListeners() {
        // One listener serves all twelve switches and identifies the source by comparing object
        // references.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            // The name stays empty only for a view that is none of the twelve fields, and then
            // nothing is saved or sent.
            String roleName = "";
            if (buttonView == switchShop) roleName = "Shop";
            else if (buttonView == switchCourier) roleName = "Courier";
            else if (buttonView == switchRide) roleName = "Ride";
            else if (buttonView == switchMedicine) roleName = "Medicine";
            else if (buttonView == switchWater) roleName = "Water";
            else if (buttonView == switchLaundry) roleName = "Laundry";
            else if (buttonView == switchTechnician) roleName = "Technician";
            else if (buttonView == switchCleaning) roleName = "Cleaning";
            else if (buttonView == switchSignboard) roleName = "Signboard";
            else if (buttonView == switchOldBook) roleName = "Old Book";
            else if (buttonView == switchBranding) roleName = "Branding";
            else if (buttonView == switchBooking) roleName = "Booking";

            if (!roleName.isEmpty()) {
                // apply writes in the background. The key must match the one read in
                // loadRoleStates, including the space in "Old Book".
                sharedPreferences.edit().putBoolean(roleName, isChecked).apply();
                // Every toggle sends its own request, so several quick toggles send several
                // requests, each carrying the full list at that moment.
                syncRolesWithBackend();
            }
        };

        if (switchShop != null) switchShop.setOnCheckedChangeListener(listener);
        if (switchCourier != null) switchCourier.setOnCheckedChangeListener(listener);
        if (switchRide != null) switchRide.setOnCheckedChangeListener(listener);
        if (switchMedicine != null) switchMedicine.setOnCheckedChangeListener(listener);
        if (switchWater != null) switchWater.setOnCheckedChangeListener(listener);
        if (switchLaundry != null) switchLaundry.setOnCheckedChangeListener(listener);
        if (switchTechnician != null) switchTechnician.setOnCheckedChangeListener(listener);
        if (switchCleaning != null) switchCleaning.setOnCheckedChangeListener(listener);
        if (switchSignboard != null) switchSignboard.setOnCheckedChangeListener(listener);
        if (switchOldBook != null) switchOldBook.setOnCheckedChangeListener(listener);
        if (switchBranding != null) switchBranding.setOnCheckedChangeListener(listener);
        if (switchBooking != null) switchBooking.setOnCheckedChangeListener(listener);
    }

    /**
     * The list comes from the switches' current states rather than from preferences. For example,
     * with only Shop and Cleaning checked the list is ["Shop", "Cleaning", "Cleaner"].
     */
    private void syncRolesWithBackend() {
        List<String> newRoles = new ArrayList<>();

        // Defaults
        if (switchShop != null && switchShop.isChecked()) newRoles.add("Shop");
        if (switchCourier != null && switchCourier.isChecked()) newRoles.add("Courier");
        if (switchRide != null && switchRide.isChecked()) newRoles.add("Ride");
        if (switchMedicine != null && switchMedicine.isChecked()) newRoles.add("Medicine");
        if (switchWater != null && switchWater.isChecked()) newRoles.add("Water");
        if (switchLaundry != null && switchLaundry.isChecked()) newRoles.add("Laundry");

        // Additionals
        if (switchTechnician != null && switchTechnician.isChecked()) newRoles.add("Technician");
        // Cleaning adds two entries, so the list can be longer than the number of checked
        // switches.
        if (switchCleaning != null && switchCleaning.isChecked()) {
            newRoles.add("Cleaning");
            newRoles.add("Cleaner"); // Handle variation
        }
        if (switchSignboard != null && switchSignboard.isChecked()) newRoles.add("Signboard");
        if (switchOldBook != null && switchOldBook.isChecked()) newRoles.add("Old Book");
        if (switchBranding != null && switchBranding.isChecked()) newRoles.add("Branding");
        if (switchBooking != null && switchBooking.isChecked()) newRoles.add("Booking");

        Map<String, Object> body = new HashMap<>();
        body.put("roles", newRoles);

        Log.d(TAG, "Syncing roles: " + newRoles);

        // Retrofit on Android runs these callbacks on the main thread, so showing a Toast from
        // them works. A failed request leaves the switch and its saved value unchanged.
        ApiClient.getApiService().updateProfile(body).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                // Only the HTTP status decides the outcome here; the ApiResponse body is not
                // inspected.
                if (response.isSuccessful()) {
                    Log.d(TAG, "Roles synced successfully");
                    Toast.makeText(AddMultipleRoleActivity.this, "Roles synced with server", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Sync failed: " + response.code() + " " + response.message());
                    Toast.makeText(AddMultipleRoleActivity.this, "Sync failed: " + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                Log.e(TAG, "Network error syncing roles", t);
                Toast.makeText(AddMultipleRoleActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
