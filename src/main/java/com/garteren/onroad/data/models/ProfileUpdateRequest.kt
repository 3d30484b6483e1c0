package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating a provider's profile.
 */
data class ProfileUpdateRequest(
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("country_id") val countryId: Int? = null,
    @SerializedName("service_radius") val serviceRadius: Int? = null,
    @SerializedName("location_lat") val lat: Double? = null,
    @SerializedName("location_lng") val lng: Double? = null,
    val address: String? = null
)
