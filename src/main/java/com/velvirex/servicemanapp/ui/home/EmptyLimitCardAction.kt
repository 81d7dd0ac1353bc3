package com.velvirex.servicemanapp.ui.home

// Action that does nothing.
internal object EmptyLimitCardAction : () -> Unit {
    override fun invoke() {}
}
