/*
 * Request body for setting up a recurring service at an address and coordinates, with a frequency,
 * next service date and preferred-provider wait time.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys: lat is sent as "location_lat" and waitTimeHours as
 * "preferred_provider_wait_time_hours".
 */
data class RecurringSetupRequest(
    @SerializedName("service_category_id") val serviceCategoryId: Int,
    @SerializedName("preferred_provider_id") val preferredProviderId: Int?,
    val address: String,
    @SerializedName("location_lat") val lat: Double,
    @SerializedName("location_lng") val lng: Double,
    val frequency: String,
    @SerializedName("preferred_provider_wait_time_hours") val waitTimeHours: Int,
    @SerializedName("next_service_date") val nextServiceDate: String
)
