package com.velvirex.servicemanapp.ui.home.components

internal object EmptyNotificationAction : () -> Unit {
    override fun invoke() {
    }
}
