package com.velvirex.servicemanapp.ui.home

internal object ServiceManSettingsScreenServiceManSettingsScreenClosure3 : () -> Unit {
    override fun invoke() = Unit
}
