package com.velvirex.servicemanapp.ui.home

internal object ServiceManSettingsScreenServiceManSettingsScreenClosure2 : () -> Unit {
    override fun invoke() = Unit
}
