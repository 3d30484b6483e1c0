package com.garteren.onroad.ui.client

import com.google.android.gms.maps.model.LatLng

// Resolves a readable address for the map's target position.
internal suspend fun lookUpAddress(
    model: DashboardViewModel,
    target: LatLng
): String = model.locationHelper.getAddressFromLocation(
    target.latitude, target.longitude
)
