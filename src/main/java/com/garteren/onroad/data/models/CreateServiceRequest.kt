/*
 * Request body for creating a service, with every field given an explicit JSON name.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * The coordinates serialize as location_lat and location_lng, and the category as
 * service_category_id.
 */
data class CreateServiceRequest(
    @SerializedName("description") val description: String,
    @SerializedName("address") val address: String,
    @SerializedName("location_lat") val lat: Double,
    @SerializedName("location_lng") val lng: Double,
    @SerializedName("service_category_id") val serviceCategoryId: Int
)
