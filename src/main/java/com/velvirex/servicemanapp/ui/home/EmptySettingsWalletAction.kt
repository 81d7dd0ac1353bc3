/*
 * Wallet handler that does nothing when invoked and returns Unit.
 */
package com.velvirex.servicemanapp.ui.home

internal object EmptySettingsWalletAction : () -> Unit {
    override fun invoke() = Unit
}
