package com.velvirex.servicemanapp.ui.home.components

internal object CurrentOrderRowCurrentOrderRowClosure : () -> Unit {
    override fun invoke() { }
}
