package com.velvirex.servicemanapp.ui.home

// Action that does nothing.
internal object LimitScreenLimitScreenClosure3x1x2 : () -> Unit {
    override fun invoke() {}
}
