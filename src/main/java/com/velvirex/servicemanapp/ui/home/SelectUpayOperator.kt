package com.velvirex.servicemanapp.ui.home

import com.velvirex.servicemanapp.R

internal class SelectUpayOperator(
    private val onOperatorSelected: (String, Int) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOperatorSelected("Upay", R.drawable.upay)
        onDismiss()
    }
}
