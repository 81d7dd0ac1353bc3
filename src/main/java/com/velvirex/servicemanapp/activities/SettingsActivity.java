/*
 * Runs the settings screen: a two-way language toggle, an active-status switch tied to the server,
 * and links to the profile, role, support and logout screens. The active status is kept in the
 * service_man_prefs preferences and shown at once, and the toggleOnline request runs afterwards.
 * On failure, revertActiveStatus flips the switch back while the revertingStatus flag stops that
 * flip from sending a second request. A language change saves the locale through LocaleUtils and
 * rebuilds the task with MainActivity underneath a new settings screen.
 */
package com.velvirex.servicemanapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvirex.servicemanapp.MainActivity;
import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.api.ApiClient;
import com.velvirex.servicemanapp.api.ApiResponse;
import com.velvirex.servicemanapp.models.User;
import com.velvirex.servicemanapp.utils.LocaleUtils;

import androidx.appcompat.widget.SwitchCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends BaseActivity {

    private static final String PREF_NAME = "service_man_prefs";
    private static final String KEY_IS_ACTIVE = "is_active";

    private LinearLayout llLanguageToggle;
    private TextView tvEnglishToggle, tvBanglaToggle;
    private SwitchCompat switchActiveStatus;
    private SharedPreferences sharedPreferences;
    /**
     * True only during revertActiveStatus, while the switch is set back in code; the change
     * listener checks it to skip the network call for that change.
     */
    private boolean revertingStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deep orange status bar
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag is added before the colour is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#D84315"));

        setContentView(R.layout.activity_settings);

        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // Initialize views
        initViews();

        // Setup language toggle
        setupLanguageToggle();
        
        // Setup active status switch
        setupActiveStatusSwitch();

        // Setup click listeners
        ImageView ivBack = findViewById(R.id.ivBack);
        // btnProfile and btnSupportHelp are null-checked, while ivBack, btnAddRole and btnLogout
        // are not, so those three ids must exist in the layout.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout btnProfile = findViewById(R.id.btnProfile);
        if (btnProfile != null) {
            btnProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the main screen; skip_login because we are already logged in
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    intent.putExtra("skip_login", true);
                    startActivity(intent);
                }
            });
        }

        LinearLayout btnAddRole = findViewById(R.id.btnAddRole);
        btnAddRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AddMultipleRoleActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout btnSupportHelp = findViewById(R.id.btnSupportHelp);
        if (btnSupportHelp != null) {
            btnSupportHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, SupportCenterActivity.class);
                    startActivity(intent);
                }
            });
        }

        LinearLayout btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });
    }

    private void initViews() {
        llLanguageToggle = findViewById(R.id.llLanguageToggle);
        tvEnglishToggle = findViewById(R.id.tvEnglishToggle);
        tvBanglaToggle = findViewById(R.id.tvBanglaToggle);
        switchActiveStatus = findViewById(R.id.switchNotification);
    }
    
    private void setupActiveStatusSwitch() {
        // Defaults to active when nothing is saved yet. The checked state is set before the
        // listener is attached, so restoring it here triggers no server call.
        boolean isActive = sharedPreferences.getBoolean(KEY_IS_ACTIVE, true);
        switchActiveStatus.setChecked(isActive);
        updateSwitchColor(isActive);

        switchActiveStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference and colour are written before the revert check, so a revert also
            // restores the stored value and the grey or orange tint.
            sharedPreferences.edit().putBoolean(KEY_IS_ACTIVE, isChecked).apply();
            updateSwitchColor(isChecked);
            if (revertingStatus) {
                return; // the server kept the old status
            }

            // Call backend API to toggle status
            ApiClient.getApiService().toggleOnline().enqueue(new Callback<ApiResponse<User>>() {
                @Override
                public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                    if (!response.isSuccessful() || response.body() == null || !response.body().getSuccess()) {
                        runOnUiThread(() -> {
                            Toast.makeText(SettingsActivity.this, "Could not update status", Toast.LENGTH_SHORT).show();
                            revertActiveStatus(isChecked);
                        });
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                    runOnUiThread(() -> {
                        Toast.makeText(SettingsActivity.this, "Network error updating status", Toast.LENGTH_SHORT).show();
                        revertActiveStatus(isChecked);
                    });
                }
            });

            // These toasts show as soon as the request is queued, before the server replies; a
            // later failure adds a second toast and reverts the switch.
            if (isChecked) {
                Toast.makeText(this, "You are now active to receive requests", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "You are now inactive", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /** Puts the switch and its preference back when the server did not take the new status. */
    private void revertActiveStatus(boolean isChecked) {
        revertingStatus = true;
        // setChecked fires the change listener synchronously, so the flag is still true when the
        // listener runs: it saves !isChecked, recolours the switch and returns before queuing
        // another request. Example: turning the switch on fails, so it goes back to off and
        // is_active is stored as false.
        switchActiveStatus.setChecked(!isChecked);
        revertingStatus = false;
    }

    private void updateSwitchColor(boolean isActive) {
        if (isActive) {
            // Orange when active
            int orangeColor = Color.parseColor("#D84315");
            int lightOrange = Color.parseColor("#FDE6D8");
            
            switchActiveStatus.setThumbTintList(ColorStateList.valueOf(orangeColor));
            switchActiveStatus.setTrackTintList(ColorStateList.valueOf(lightOrange));
        } else {
            // Default gray when inactive
            int grayColor = Color.parseColor("#9E9E9E");
            int lightGray = Color.parseColor("#E0E0E0");
            
            switchActiveStatus.setThumbTintList(ColorStateList.valueOf(grayColor));
            switchActiveStatus.setTrackTintList(ColorStateList.valueOf(lightGray));
        }
    }

    private void setupLanguageToggle() {
        // The toggle highlights the saved language on open; tapping either side calls
        // changeLanguage with "en" or "bn".
        String currentLang = LocaleUtils.getSavedLanguage(this);
        updateToggleUI(currentLang);

        tvEnglishToggle.setOnClickListener(v -> changeLanguage("en"));
        tvBanglaToggle.setOnClickListener(v -> changeLanguage("bn"));
    }

    private void changeLanguage(String lang) {
        String currentLang = LocaleUtils.getSavedLanguage(this);
        // Tapping the language that is already selected does nothing, so no restart happens.
        if (!currentLang.equals(lang)) {
            LocaleUtils.setLocale(this, lang);
            updateToggleUI(lang);

            // Restart the main screen in a fresh task with the skip_login flag
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("skip_login", true);
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, including this
            // one, and makes MainActivity the new root, so screens built afterwards pick up the
            // new locale.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            
            // Re-open settings on top of it
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            
            finish();
            
            Toast.makeText(this, "Language updated", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateToggleUI(String lang) {
        // Any value other than "bn" highlights English; setBackgroundResource(0) removes the
        // highlight from the other side.
        if (lang.equals("bn")) {
            tvBanglaToggle.setBackgroundResource(R.drawable.language_toggle_selected);
            tvEnglishToggle.setBackgroundResource(0);
        } else {
            tvEnglishToggle.setBackgroundResource(R.drawable.language_toggle_selected);
            tvBanglaToggle.setBackgroundResource(0);
        }
    }

    /**
     * Clears the task the same way as a language change, but starts MainActivity without the
     * skip_login extra.
     */
    private void logoutUser() {
        Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
