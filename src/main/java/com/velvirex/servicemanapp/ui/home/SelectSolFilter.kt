package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SelectSolFilter(private val selectedFilter: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedFilter.value = "SOL"
    }
}
