/*
 * Shows an in-app update prompt. When it enters composition it asks AppUpdateManager for newer
 * version info and drops it if the user already dismissed that version code, unless the update is
 * forced. It then shows either an "install unknown apps" explanation or the update dialog.
 * Download and install run in a coroutine from the composable's scope, with progress, error and
 * dismissal kept in remembered Compose state. A lifecycle observer calls startUpdateDownload on
 * resume, so the download can continue after the user returns from the settings screen.
 */
package com.velvirex.servicemanapp.ui.components

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.velvirex.servicemanapp.models.AppVersionInfo
import com.velvirex.servicemanapp.utils.AppUpdateManager
import com.velvirex.servicemanapp.utils.LocaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val PREFS = "app_update_prefs"
/**
 * Holds the versionCode the user last declined; only a strictly higher versionCode prompts again.
 */
private const val KEY_DISMISSED_VERSION = "last_dismissed_version_code"
/**
 * Set once either button of the permission dialog is pressed, which stops the launch check from
 * raising the explanation again; tapping download without permission still raises it.
 */
private const val KEY_INSTALL_PROMPTED = "install_unknown_prompted"

@Composable
fun AppUpdateHost() {
    val context = LocalContext.current
    // Null when the context is not an Activity; the permission explanation is then skipped,
    // because opening the settings screen needs an Activity.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Chooses Bengali or English for every string in both dialogs.
    val bn = LocaleUtils.getSavedLanguage(context) == "bn"

    val prefs = remember {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val updateInfo = remember { mutableStateOf<AppVersionInfo?>(null) }
    val dismissed = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // Both this flag and autoDownloadAfterPermission are set by "Open settings"; the resume
    // observer acts if either is set and then clears both.
    val resumeInstallAfterSettings = remember { mutableStateOf(false) }
    val showInstallPermissionExplain = remember { mutableStateOf(false) }
    val autoDownloadAfterPermission = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A null result leaves updateInfo null, so neither dialog is shown.
        val info = AppUpdateManager.checkForUpdate() ?: return@LaunchedEffect
        val lastDismissed = prefs.getInt(KEY_DISMISSED_VERSION, 0)
        // Example: if lastDismissed is 42, an update with versionCode 42 is skipped and one with
        // 43 is shown; forced updates ignore the stored value.
        if (!info.forceUpdate && lastDismissed >= info.versionCode) return@LaunchedEffect
        updateInfo.value = info

        // The explanation is shown up front only the first time, while permission is still
        // missing.
        if (activity != null &&
            !AppUpdateManager.canInstallPackages(context) &&
            !prefs.getBoolean(KEY_INSTALL_PROMPTED, false)
        ) {
            showInstallPermissionExplain.value = true
        }
    }

    // Keyed on updateInfo and downloading, so the observer is replaced when either changes. Adding
    // an observer to a resumed lifecycle replays ON_RESUME to it, so the flag checks below also
    // decide whether that replay starts anything.
    DisposableEffect(lifecycleOwner, updateInfo.value, downloading.value) {
        // Returning from the settings screen: start the download once install permission is granted.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val info = updateInfo.value ?: return@LifecycleEventObserver
            // Prevents a second download while one is already running.
            if (downloading.value) return@LifecycleEventObserver

            if (AppUpdateManager.canInstallPackages(context) &&
                (resumeInstallAfterSettings.value || autoDownloadAfterPermission.value)
            ) {
                // Both flags are cleared before starting, so a later resume cannot start the
                // download again.
                resumeInstallAfterSettings.value = false
                autoDownloadAfterPermission.value = false
                startUpdateDownload(
                    activity = activity,
                    context = context,
                    scope = scope,
                    bn = bn,
                    info = info,
                    prefs = prefs,
                    dismissed = dismissed,
                    downloading = downloading,
                    progress = progress,
                    errorText = errorText,
                    showInstallPermissionExplain = showInstallPermissionExplain,
                    autoDownloadAfterPermission = autoDownloadAfterPermission,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the old observer keeps them from piling up each time the keys change.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    if (showInstallPermissionExplain.value && activity != null) {
        // For forced updates, tapping outside does nothing and no "Later" button is drawn, so only
        // "Open settings" closes this dialog.
        AlertDialog(
            onDismissRequest = {
                if (updateInfo.value?.forceUpdate != true) showInstallPermissionExplain.value = false
            },
            title = {
                Text(if (bn) "একবার অনুমতি দিন" else "Allow once")
            },
            text = {
                Text(
                    if (bn) {
                        "অটো আপডেটের জন্য “অজানা অ্যাপ ইনস্টল” অনুমতি একবার চালু করুন।"
                    } else {
                        "Turn on “Install unknown apps” once so updates can install."
                    },
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        prefs.edit().putBoolean(KEY_INSTALL_PROMPTED, true).apply()
                        showInstallPermissionExplain.value = false
                        resumeInstallAfterSettings.value = true
                        autoDownloadAfterPermission.value = true
                        AppUpdateManager.openInstallUnknownSettings(activity)
                    },
                ) {
                    // After this button is pressed, the download is left to the resume observer
                    // once the user comes back with the permission granted.
                    Text(if (bn) "সেটিংস খুলুন" else "Open settings")
                }
            },
            dismissButton = {
                if (updateInfo.value?.forceUpdate != true) {
                    TextButton(
                        onClick = {
                            prefs.edit().putBoolean(KEY_INSTALL_PROMPTED, true).apply()
                            showInstallPermissionExplain.value = false
                        },
                    ) {
                        Text(if (bn) "পরে" else "Later")
                    }
                }
            },
        )
    }

    // Returning early from the composable hides the update dialog when there is no update, when a
    // non-forced update was declined, or while the permission explanation is showing.
    val info = updateInfo.value ?: return
    if (dismissed.value && !info.forceUpdate) return
    if (showInstallPermissionExplain.value) return

    // Local functions capture this composition's info, so each recomposition gets fresh copies.
    fun onLaterClicked() {
        if (info.forceUpdate) return
        if (downloading.value) return
        // Persisting the versionCode makes the launch check skip this version on later starts.
        prefs.edit().putInt(KEY_DISMISSED_VERSION, info.versionCode).apply()
        dismissed.value = true
    }

    fun onDownloadClicked() {
        val url = info.apkUrl
        if (url.isNullOrBlank()) {
            errorText.value = if (bn) "আপডেট লিংক পাওয়া যায়নি" else "Update URL missing"
            return
        }

        // Raises the explanation again even if it was shown before; the download is not started.
        if (activity != null && !AppUpdateManager.canInstallPackages(context)) {
            showInstallPermissionExplain.value = true
            return
        }

        downloading.value = true
        errorText.value = null
        progress.intValue = 0
        // Cleared so that a later resume does not start a second download alongside this one.
        autoDownloadAfterPermission.value = false

        scope.launch {
            try {
                // The callback value is treated as a percentage, because the indicator divides it
                // by 100; for example, 45 becomes 0.45.
                val file = AppUpdateManager.downloadApk(context, url) { p ->
                    progress.intValue = p
                }
                // Cleared before installing so the buttons are enabled again while the installer
                // is open.
                downloading.value = false
                AppUpdateManager.installApk(context, file)
                // A forced update is never recorded as dismissed, so its dialog stays up.
                if (!info.forceUpdate) {
                    prefs.edit().putInt(KEY_DISMISSED_VERSION, info.versionCode).apply()
                    dismissed.value = true
                }
            } catch (e: Exception) {
                downloading.value = false
                // Shows the exception's own message and falls back to a localized text only when
                // the message is null.
                errorText.value = e.message
                    ?: if (bn) "ডাউনলোড ব্যর্থ" else "Download failed"
            }
        }
    }

    AlertDialog(
        onDismissRequest = {
            // Force update: do not allow dismiss while device is out of date.
            if (!info.forceUpdate) onLaterClicked()
        },
        title = {
            Text(if (bn) "নতুন আপডেট আছে" else "Update available")
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                // Falls back to the numeric versionCode when there is no versionName.
                Text(
                    if (bn) {
                        "নতুন ভার্সন ${info.versionName ?: info.versionCode} উপলব্ধ " +
                            "(বর্তমান: ${AppUpdateManager.getCurrentVersionName()})."
                    } else {
                        "Version ${info.versionName ?: info.versionCode} is available " +
                            "(current: ${AppUpdateManager.getCurrentVersionName()})."
                    },
                )
                if (!info.changelog.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(info.changelog ?: "")
                }
                if (downloading.value) {
                    Spacer(Modifier.height(12.dp))
                    // The lambda form reads progress at draw time, following each callback update.
                    LinearProgressIndicator(
                        progress = { progress.intValue / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (bn) {
                            "ডাউনলোড হচ্ছে… ${progress.intValue}%"
                        } else {
                            "Downloading… ${progress.intValue}%"
                        },
                    )
                }
                errorText.value?.let { err ->
                    Spacer(Modifier.height(8.dp))
                    Text(err)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onDownloadClicked() },
                enabled = !downloading.value,
            ) {
                Text(if (bn) "ডাউনলোড ও ইনস্টল" else "Download & install")
            }
        },
        dismissButton = {
            if (!info.forceUpdate) {
                TextButton(
                    onClick = { onLaterClicked() },
                    enabled = !downloading.value,
                ) {
                    Text(if (bn) "পরে" else "Later")
                }
            }
        },
    )
}

/**
 * Repeats the checks and steps of onDownloadClicked, with all state passed in as parameters. This
 * lets the resume observer, which is created before that local function, start the same download.
 * The coroutine runs in the composable's remembered scope, so it ends when AppUpdateHost leaves
 * composition.
 */
private fun startUpdateDownload(
    activity: Activity?,
    context: Context,
    scope: CoroutineScope,
    bn: Boolean,
    info: AppVersionInfo,
    prefs: SharedPreferences,
    dismissed: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    progress: MutableIntState,
    errorText: MutableState<String?>,
    showInstallPermissionExplain: MutableState<Boolean>,
    autoDownloadAfterPermission: MutableState<Boolean>,
) {
    val url = info.apkUrl
    if (url.isNullOrBlank()) {
        errorText.value = if (bn) "আপডেট লিংক পাওয়া যায়নি" else "Update URL missing"
        return
    }
    // Re-checks the permission, because it may have been turned off between the observer's check
    // and this call.
    if (activity != null && !AppUpdateManager.canInstallPackages(context)) {
        showInstallPermissionExplain.value = true
        return
    }

    downloading.value = true
    errorText.value = null
    progress.intValue = 0
    autoDownloadAfterPermission.value = false
    scope.launch {
        try {
            val file = AppUpdateManager.downloadApk(context, url) { p -> progress.intValue = p }
            downloading.value = false
            AppUpdateManager.installApk(context, file)
            // As in onDownloadClicked, only non-forced updates are recorded as dismissed after the
            // installer is launched.
            if (!info.forceUpdate) {
                prefs.edit().putInt(KEY_DISMISSED_VERSION, info.versionCode).apply()
                dismissed.value = true
            }
        } catch (e: Exception) {
            downloading.value = false
            errorText.value = e.message
                ?: if (bn) "ডাউনলোড ব্যর্থ" else "Download failed"
        }
    }
}
