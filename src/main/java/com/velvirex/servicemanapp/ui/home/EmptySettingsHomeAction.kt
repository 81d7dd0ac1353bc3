/*
 * Home handler whose invoke has no effect and returns Unit.
 */
package com.velvirex.servicemanapp.ui.home

internal object EmptySettingsHomeAction : () -> Unit {
    override fun invoke() = Unit
}
