/*
 * Suspends until the camera finishes animating to the location's lat and lng. It uses zoom 15, the
 * same zoom as the geocoded move, so both paths frame the map alike.
 */
package com.garteren.onroad.ui.client

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

// Animates the camera to the given location.
internal suspend fun moveCameraToLocation(
    cameraPositionState: CameraPositionState,
    location: DashboardViewModel.LocationData
) {
    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(
            LatLng(
                location.lat,
                location.lng
            ), 15f
        )
    )
}
