package com.velvirex.servicemanapp.ui.home

internal object ServiceManSettingsScreenServiceManSettingsScreenClosure : () -> Unit {
    override fun invoke() = Unit
}
