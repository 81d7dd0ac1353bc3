/*
 * Selects the second tab by setting the shared active tab index to 1.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

private class SelectSecondTab(
    private val activeTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = 1
    }
}
