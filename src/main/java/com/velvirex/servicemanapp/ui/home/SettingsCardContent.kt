package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.services.RiderLocationService
import com.velvirex.servicemanapp.ui.auth.BiometricHelper
import com.velvirex.servicemanapp.utils.AppUpdateManager
import com.velvirex.servicemanapp.utils.BackgroundCommsHelper

/**
 * Content of the settings card (language, help, role, PIN, devices, biometric, active state, permissions, logout).
 */
class SettingsCardContent(
    private val onHelpSupportClick: () -> Unit,
    private val onChangePinClick: () -> Unit,
    private val onTrustedDevicesClick: () -> Unit,
    private val canBiometric: Boolean,
    private val currentLang: MutableState<String>,
    private val context: Context,
    private val activity: Activity?,
    private val biometricEnabled: MutableState<Boolean>,
    private val authRepo: RiderAuthRepository,
    private val isActive: MutableState<Boolean>,
    private val activePrefs: SharedPreferences,
    private val onLogout: () -> Unit
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Rows appear in this order on screen, and each divider sits between two rows.
        Column {
            SettingsLanguageRow(
                currentLang.value,
                SwitchToEnglish(context, activity, currentLang),
                SwitchToBangla(context, activity, currentLang)
            )
            SettingsDivider()
            SettingsNavRow(Icons.Default.SupportAgent, "Support & Help", onHelpSupportClick)
            SettingsDivider()

            // Add Role needs only the context, so it works even when activity is null.
            SettingsNavRow(Icons.Default.PersonAdd, "Add Role", OpenAddRole(context))
            SettingsDivider()
            SettingsNavRow(Icons.Default.Lock, "Change PIN", onChangePinClick)
            SettingsDivider()
            SettingsNavRow(Icons.Default.PhoneAndroid, "Trusted Devices", onTrustedDevicesClick)

            // The biometric row and its leading divider appear only when canBiometric is true.
            if (canBiometric) {
                SettingsDivider()
                SettingsSwitchRow(Icons.Default.Fingerprint, "Biometric Login", biometricEnabled.value) { checked ->
                    // Turning on requires a biometric prompt when a FragmentActivity is available
                    if (checked) {
                        // The prompt needs a FragmentActivity. Without one, the setting is turned
                        // on directly with no prompt.
                        val fa = context as? FragmentActivity
                        if (fa != null) {
                            // Only the success callback turns the switch on. The error callback
                            // just shows a toast, so the switch stays off after a failed or
                            // cancelled prompt.
                            BiometricHelper.authenticate(
                                fa,
                                "Enable biometrics",
                                "Confirm to turn on biometric login",
                                EnableBiometricLogin(authRepo, biometricEnabled),
                                ShowBiometricError(context)
                            )
                        } else {
                            // Repository and state are written together so the stored setting and
                            // the switch agree.
                            authRepo.setBiometricEnabled(true)
                            biometricEnabled.value = true
                        }
                    } else {
                        // Turning biometrics off needs no prompt.
                        authRepo.setBiometricEnabled(false)
                        biometricEnabled.value = false
                    }
                }
            }

            SettingsDivider()
            SettingsSwitchRow(Icons.Default.NotificationsActive, "Active / Deactive", isActive.value) { checked ->
                val status = authRepo.status
                // Going online needs the account status "active", in any letter case. Going
                // offline is always allowed.
                if (checked && !status.equals("active", ignoreCase = true)) {
                    Toast.makeText(context, "Account pending admin verification. You cannot go online yet.", Toast.LENGTH_LONG).show()
                    // Returning here leaves the switch, the stored flag and the service untouched.
                    return@SettingsSwitchRow
                }
                // The state and the stored flag are updated before the service is started or
                // stopped.
                isActive.value = checked
                activePrefs.edit().putBoolean("is_active", checked).apply()
                val serviceIntent = Intent(context, RiderLocationService::class.java)
                if (checked) {
                    // From API 26, a service started while the app may be in the background must
                    // use startForegroundService. The service must then call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } else {
                    // Stops the service through the same explicit intent used to start it.
                    context.stopService(serviceIntent)
                }
                val msg = if (checked) "You are now active to receive requests" else "You are now inactive"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
            SettingsDivider()
            SettingsNavRow(Icons.Default.Notifications, "Notifications") {
                // Does nothing when activity is null.
                activity?.let { BackgroundCommsHelper.openNotificationSettings(it) }
            }
            SettingsDivider()
            // Opens the full-screen intent settings
            SettingsNavRow(Icons.Default.PhoneInTalk, "Full-screen calls") {
                activity?.let { BackgroundCommsHelper.openFullScreenIntentSettings(it) }
            }
            SettingsDivider()
            // Opens the setting that lets this app install APKs
            SettingsNavRow(Icons.Default.SystemUpdate, "Install unknown apps") {
                activity?.let { AppUpdateManager.openInstallUnknownSettings(it) }
            }
            SettingsDivider()
            SettingsNavRow(Icons.AutoMirrored.Filled.Logout, "Log Out") {
                // The repository logs out before onLogout runs, so the next screen sees the
                // logged-out state.
                authRepo.logout(false)
                Toast.makeText(context, "Logged out successfully", Toast.LENGTH_SHORT).show()
                onLogout()
            }
        }
    }
}
