/*
 * Reports "bKash" with its logo resource to onOperatorSelected, then calls onDismiss, so the
 * choice arrives first.
 */
package com.velvirex.servicemanapp.ui.home

import com.velvirex.servicemanapp.R

internal class SelectBkashOperator(
    private val onOperatorSelected: (String, Int) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOperatorSelected("bKash", R.drawable.bkash)
        onDismiss()
    }
}
