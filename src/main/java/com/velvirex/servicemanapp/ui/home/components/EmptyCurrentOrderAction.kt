package com.velvirex.servicemanapp.ui.home.components

internal object EmptyCurrentOrderAction : () -> Unit {
    override fun invoke() { }
}
