/*
 * Selects the first tab by setting the shared active tab index to 0.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

private class SelectFirstTab(
    private val activeTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = 0
    }
}
