/*
 * Shows up to two permission dialogs in sequence: battery optimization exemption first, then
 * full-screen intents. When the composable first enters composition, a LaunchedEffect reads
 * BackgroundCommsHelper's capability checks and persisted "prompted" markers and raises one of two
 * remembered flags. Every way the battery dialog closes records its marker and may then raise the
 * full-screen flag. The full-screen dialog records its own marker on any exit, which ends the
 * chain. The saved language picks Bengali or English text.
 */
package com.velvirex.servicemanapp.ui.components

import android.app.Activity
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.velvirex.servicemanapp.utils.BackgroundCommsHelper
import com.velvirex.servicemanapp.utils.LocaleUtils

/**
 * Asks once for unrestricted battery use, then once for full-screen intents,
 * so chat and calls can reach the user while the app is in the background.
 */
@Composable
fun BackgroundCommsHost() {
    val context = LocalContext.current
    // Safe cast: if the context is not an Activity this is null, and neither the effect nor the
    // dialogs do anything.
    val activity = context as? Activity
    // Only an exact "bn" gives Bengali. Any other saved value falls back to English.
    val isBn = LocaleUtils.getSavedLanguage(context) == "bn"

    // These are plain remember state, not rememberSaveable, so they reset when the composable
    // re-enters composition. The effect then checks the helper's markers again to decide.
    var showBattery by remember { mutableStateOf(false) }
    var showFsi by remember { mutableStateOf(false) }

    // The Unit key means this runs once each time the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (activity == null) return@LaunchedEffect
        // Because this is an else-if, startup raises at most one flag. If the app is not exempt
        // and was never asked, only the battery dialog is shown. The full-screen check is then
        // left to that dialog's exit handlers.
        if (!BackgroundCommsHelper.isIgnoringBatteryOptimizations(context) &&
            !BackgroundCommsHelper.wasBatteryPrompted(context)
        ) {
            showBattery = true
        } else if (!BackgroundCommsHelper.canUseFullScreenIntent(context) &&
            !BackgroundCommsHelper.wasFsiPrompted(context)
        ) {
            showFsi = true
        }
    }

    if (showBattery && activity != null) {
        AlertDialog(
            onDismissRequest = {
                BackgroundCommsHelper.markBatteryPrompted(context)
                showBattery = false
                if (!BackgroundCommsHelper.canUseFullScreenIntent(context) &&
                    !BackgroundCommsHelper.wasFsiPrompted(context)
                ) {
                    // This same check appears in all three exit paths (outside tap, Allow, Later).
                    // The full-screen dialog can therefore follow however the battery dialog is
                    // closed.
                    showFsi = true
                }
            },
            title = {
                Text(if (isBn) "ব্যাকগ্রাউন্ডে কল/চ্যাট" else "Background calls & chat")
            },
            text = {
                Text(
                    if (isBn)
                        "অ্যাপ বন্ধ থাকলেও মেসেজ ও কল পেতে ব্যাটারি Unrestricted করুন।"
                    else
                        "Allow unrestricted battery so chat and calls arrive when the app is closed."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        BackgroundCommsHelper.requestIgnoreBatteryOptimizations(activity)
                        BackgroundCommsHelper.markBatteryPrompted(context)
                        showBattery = false
                        if (!BackgroundCommsHelper.canUseFullScreenIntent(context) &&
                            !BackgroundCommsHelper.wasFsiPrompted(context)
                        ) {
                            // showBattery is cleared before showFsi is set, so the two dialogs
                            // never render together.
                            showFsi = true
                        }
                    },
                ) {
                    Text(if (isBn) "অনুমতি চাই" else "Allow")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        BackgroundCommsHelper.markBatteryPrompted(context)
                        showBattery = false
                        if (!BackgroundCommsHelper.canUseFullScreenIntent(context) &&
                            !BackgroundCommsHelper.wasFsiPrompted(context)
                        ) {
                            showFsi = true
                        }
                    },
                ) {
                    Text(if (isBn) "পরে" else "Later")
                }
            },
        )
    }

    // The activity check is repeated because the confirm action needs an Activity, not just a
    // Context.
    if (showFsi && activity != null) {
        // Each exit path marks the full-screen prompt, and nothing here sets showFsi again, so
        // this is the last dialog.
        AlertDialog(
            onDismissRequest = {
                BackgroundCommsHelper.markFsiPrompted(context)
                showFsi = false
            },
            title = {
                Text(if (isBn) "ফুল-স্ক্রিন কল" else "Full-screen calls")
            },
            text = {
                Text(
                    if (isBn)
                        "লক স্ক্রিনে কল দেখাতে Full-screen intent চালু করুন।"
                    else
                        "Enable full-screen intents for lock-screen incoming calls.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        BackgroundCommsHelper.openFullScreenIntentSettings(activity)
                        BackgroundCommsHelper.markFsiPrompted(activity)
                        showFsi = false
                    },
                ) {
                    // Same labels as the battery dialog, so both prompts read alike.
                    Text(if (isBn) "অনুমতি চাই" else "Allow")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        BackgroundCommsHelper.markFsiPrompted(context)
                        showFsi = false
                    },
                ) {
                    Text(if (isBn) "পরে" else "Later")
                }
            },
        )
    }
}
