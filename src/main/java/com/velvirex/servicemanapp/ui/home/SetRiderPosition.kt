package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng

internal class SetRiderPosition(private val riderPos: MutableState<LatLng>) :
    (Double, Double) -> Unit {
    /**
     * Builds a new LatLng from the two coordinates, latitude first, and stores it.
     */
    override fun invoke(lat: Double, lng: Double) {
        riderPos.value = LatLng(lat, lng)
    }
}
