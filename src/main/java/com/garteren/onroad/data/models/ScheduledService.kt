/*
 * Holds one recurring service booking read from JSON by Gson, with snake_case keys renamed by
 * @SerializedName.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Coordinates are Doubles here, unlike ServiceRequest, which receives them as strings; category
 * and preferredProvider default to null for payloads without those nested objects.
 */
data class ScheduledService(
    val id: Int,
    @SerializedName("client_id") val clientId: Int,
    @SerializedName("service_category_id") val serviceCategoryId: Int,
    @SerializedName("preferred_provider_id") val preferredProviderId: Int?,
    val address: String,
    @SerializedName("location_lat") val lat: Double,
    @SerializedName("location_lng") val lng: Double,
    val frequency: String,
    @SerializedName("preferred_provider_wait_time_hours") val waitTimeHours: Int,
    @SerializedName("next_service_date") val nextServiceDate: String,
    val status: String,
    val category: ServiceType? = null,
    @SerializedName("preferred_provider") val preferredProvider: ProviderInfo? = null
)
