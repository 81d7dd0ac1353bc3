package com.velvirex.servicemanapp.ui.home.components

internal object HomeHeaderSectionHomeHeaderSectionClosure : () -> Unit {
    override fun invoke() {
    }
}
