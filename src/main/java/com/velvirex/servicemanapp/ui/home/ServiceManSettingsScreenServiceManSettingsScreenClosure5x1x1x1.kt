package com.velvirex.servicemanapp.ui.home

internal object ServiceManSettingsScreenServiceManSettingsScreenClosure5x1x1x1 : () -> Unit {
    override fun invoke() = Unit
}
