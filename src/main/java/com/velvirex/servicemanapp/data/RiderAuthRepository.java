/*
 * Keeps the rider's session in three preference files. ServiceManPrefs holds the token and
 * profile, app_prefs mirrors the rider id and name, and rider_auth_prefs holds the PIN, biometric
 * flag, failed attempts, sign-up draft, saved phone and device id. saveSession writes all three.
 * logout clears the first two, and also the PIN and biometric flag unless quick unlock is kept.
 * Every write uses apply, so readers of the same preferences see it at once while the disk write
 * happens later.
 */
package com.velvirex.servicemanapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.velvirex.servicemanapp.api.ApiClient;
import com.velvirex.servicemanapp.models.User;
import com.velvirex.servicemanapp.utils.SocketManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The rider's session on this device: token and profile keys in "ServiceManPrefs" and "app_prefs" (read by
 * the other screens), the stored PIN for quick unlock, the PIN lock after failed attempts, the pending
 * sign-up draft and the device id.
 */
public class RiderAuthRepository {
    private static final String PREFS = "ServiceManPrefs";
    private static final String APP_PREFS = "app_prefs";
    private static final String AUTH_PREFS = "rider_auth_prefs";
    /**
     * The fifth recorded failure locks: counts 0 to 4 are unlocked, and 5 or more are locked.
     */
    private static final int MAX_PIN_ATTEMPTS = 5;

    private final SharedPreferences prefs;
    private final SharedPreferences appPrefs;
    private final SharedPreferences authPrefs;

    public RiderAuthRepository(Context context) {
        Context app = context.getApplicationContext();
        // Creating a repository also gives ApiClient its context, so base-URL and token lookups
        // work from then on.
        ApiClient.init(app);
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        appPrefs = app.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        authPrefs = app.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE);
    }

    public void saveSession(String token, User user, boolean keepSignedIn) {
        // A user without an id keeps the stored rider id rather than blanking it.
        String riderId = user != null && user.getUserId() != null ? user.getUserId() : getRiderId();
        String name = user != null && user.getFullName() != null ? user.getFullName() : "Service Man";
        // A missing name becomes "Service Man". A null user stores a null status, which removes
        // the key, and isActiveAccount then counts the account as active.
        SharedPreferences.Editor e = prefs.edit()
                .putString("token", token)
                .putString("user_id", riderId)
                .putString("user_name", name)
                .putString("user_phone", user != null && user.getPhone() != null ? user.getPhone() : "")
                .putString("status", user != null ? user.getStatus() : null);
        // Email and profile image are only set here and never cleared, so older values survive a
        // save without them until logout.
        if (user != null && user.getEmail() != null) e.putString("user_email", user.getEmail());
        if (user != null && user.getProfileImage() != null && !user.getProfileImage().isEmpty()) {
            e.putString("profile_image", user.getProfileImage());
        }
        e.apply();
        // Mirrors the id and name into app_prefs for the code that reads that file.
        appPrefs.edit().putString("rider_id", riderId).putString("rider_name", name).apply();
        authPrefs.edit().putBoolean("keep_signed_in", keepSignedIn).apply();
    }

    public String getRiderId() {
        // user_id wins, and app_prefs' rider_id is the fallback when it is missing.
        return prefs.getString("user_id", appPrefs.getString("rider_id", null));
    }

    public String getPhone() {
        return prefs.getString("user_phone", null);
    }

    public String getStatus() {
        return prefs.getString("status", null);
    }

    public boolean isLoggedIn() {
        String token = prefs.getString("token", null);
        return token != null && !token.isEmpty();
    }

    /**
     * A missing or empty status counts as active; any other value except active, in any letter
     * case, does not.
     */
    public boolean isActiveAccount() {
        String status = getStatus();
        return status == null || status.isEmpty() || status.equalsIgnoreCase("active");
    }

    /** A PIN and phone are stored but the session was ended: sign in again with the stored PIN. */
    public boolean hasQuickUnlockSession() {
        // Needs no token, a stored PIN and a non-empty saved phone; getSavedPhone never returns
        // null.
        return !isLoggedIn() && getStoredPin() != null && !getSavedPhone().isEmpty();
    }

    /** Ends the session; with keepQuickUnlock the stored PIN stays, so the app starts at the PIN login. */
    public void logout(boolean keepQuickUnlock) {
        // saved_phone, device_id, failed_attempts, the sign-up draft and custom_base_url are kept,
        // so quick unlock, the lock and the server choice outlive logout.
        prefs.edit().remove("token").remove("user_id").remove("user_name").remove("user_phone")
                .remove("user_email").remove("profile_image").remove("status").apply();
        appPrefs.edit().remove("rider_id").remove("rider_name").apply();
        if (!keepQuickUnlock) {
            authPrefs.edit().remove("stored_pin").remove("biometric_enabled").apply();
        }
        // Runs for both kinds of logout.
        SocketManager.getInstance().disconnect(); // the rider is no longer connected
    }

    public void saveCustomBaseUrl(String url) {
        // ApiClient reads this key on each call and rebuilds its service when the URL changes.
        prefs.edit().putString("custom_base_url", url).apply();
    }

    public void saveStoredPin(String pin) {
        authPrefs.edit().putString("stored_pin", pin).apply();
    }

    public String getStoredPin() {
        return authPrefs.getString("stored_pin", null);
    }

    public void saveSavedPhone(String phone) {
        authPrefs.edit().putString("saved_phone", phone).apply();
    }

    public String getSavedPhone() {
        return authPrefs.getString("saved_phone", "");
    }

    public void recordFailedPinAttempt() {
        // Each failure adds one to the stored count; only resetFailedAttempts brings it back to
        // zero.
        authPrefs.edit().putInt("failed_attempts", authPrefs.getInt("failed_attempts", 0) + 1).apply();
    }

    public void resetFailedAttempts() {
        authPrefs.edit().putInt("failed_attempts", 0).apply();
    }

    public boolean isPinLocked() {
        return authPrefs.getInt("failed_attempts", 0) >= MAX_PIN_ATTEMPTS;
    }

    public void unlockAfterOtp() {
        // Verifying by OTP lifts the lock by zeroing the count.
        resetFailedAttempts();
    }

    public void savePendingSignup(JSONObject draft) {
        authPrefs.edit().putString("pending_signup", draft.toString()).apply();
    }

    public JSONObject getPendingSignup() {
        String json = authPrefs.getString("pending_signup", null);
        try {
            // A missing draft and corrupt JSON both give null.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void clearPendingSignup() {
        authPrefs.edit().remove("pending_signup").apply();
    }

    public String getOrCreateDeviceId() {
        String id = authPrefs.getString("device_id", null);
        // Generated once and kept across logouts, since logout never removes device_id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            authPrefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public String getDeviceName() {
        // The manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public boolean isBiometricEnabled() {
        return authPrefs.getBoolean("biometric_enabled", false);
    }

    public void setBiometricEnabled(boolean enabled) {
        authPrefs.edit().putBoolean("biometric_enabled", enabled).apply();
    }
}
