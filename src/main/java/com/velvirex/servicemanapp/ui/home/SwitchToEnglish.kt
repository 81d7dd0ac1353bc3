package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvirex.servicemanapp.utils.LocaleUtils

internal class SwitchToEnglish(
    private val context: Context,
    private val activity: Activity?,
    private val currentLang: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // When English is already selected, nothing happens and the Activity is not recreated.
        // Otherwise the locale is saved before recreate, so the new Activity loads English
        // resources.
        if (currentLang.value != "en") {
            LocaleUtils.setLocale(context, "en")
            currentLang.value = "en"
            activity?.recreate()
        }
    }
}
