/*
 * Tab handler that returns Unit at once and changes nothing.
 */
package com.velvirex.servicemanapp.ui.home

internal object EmptySettingsTabAction : () -> Unit {
    override fun invoke() = Unit
}
