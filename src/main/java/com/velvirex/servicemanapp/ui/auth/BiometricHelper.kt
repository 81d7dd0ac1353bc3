/*
 * Wraps the AndroidX biometric prompt: availability is checked against weak biometrics, and the
 * prompt's outcome becomes either the success callback or an error message, delivered on the main
 * executor.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Asks for the rider's fingerprint or face through the system biometric prompt. */
object BiometricHelper {
    /**
     * Device credentials are not included, which is why the prompt must set a negative button
     * text.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun isAvailable(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Reports a missing or unenrolled sensor through onError, so callers handle every outcome
        // with the same two callbacks.
        if (!isAvailable(activity)) {
            onError("Biometric authentication is not available on this device")
            return
        }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                // Cancel, lockout and the Cancel button arrive here; a single unmatched attempt
                // does not, because onAuthenticationFailed is not overridden, and the prompt stays
                // open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .setNegativeButtonText("Cancel")
                .build()
        )
    }
}
