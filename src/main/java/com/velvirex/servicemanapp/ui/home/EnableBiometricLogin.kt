/*
 * Turns biometric login on: the repository flag is set first, then the UI state, so the toggle
 * shows on only after the repository holds the new value.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

import com.velvirex.servicemanapp.data.RiderAuthRepository

internal class EnableBiometricLogin(
    private val authRepo: RiderAuthRepository,
    private val biometricEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        authRepo.isBiometricEnabled = true
        biometricEnabled.value = true
    }
}
