package com.velvirex.servicemanapp.ui.home

import android.content.Context
import android.widget.Toast

internal class ShowBiometricError(private val context: Context) : (String) -> Unit {
    /**
     * Shows the biometric error message as a short toast and changes no state.
     */
    override fun invoke(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
