/*
 * Back handler whose invoke does nothing and returns Unit.
 */
package com.velvirex.servicemanapp.ui.home

internal object EmptySettingsBackAction : () -> Unit {
    override fun invoke() = Unit
}
