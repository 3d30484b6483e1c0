package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Request to update a service; every field is optional
 */
data class ServiceUpdateRequest(
    val status: String? = null,
    val rating: Int? = null,
    val review: String? = null,
    val address: String? = null,
    
    @SerializedName("location_lat") val lat: Double? = null,
    @SerializedName("location_lng") val lng: Double? = null
)
