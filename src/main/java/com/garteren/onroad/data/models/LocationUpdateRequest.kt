/*
 * Carries a latitude and longitude pair as doubles for a location update.
 */
package com.garteren.onroad.data.models

data class LocationUpdateRequest(
    val lat: Double,
    val lng: Double
)
