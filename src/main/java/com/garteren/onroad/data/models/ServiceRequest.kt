/*
 * Holds one service request read by Gson, with optional nested provider, client, category and
 * quotes.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class ServiceRequest(
    val id: Int,
    val status: String,
    val description: String?,
    val address: String?,
    @SerializedName("location_lat") val lat: String?,
    @SerializedName("location_lng") val lng: String?,
    @SerializedName("provider_id") val providerId: Int?,
    @SerializedName("service_category_id") val serviceCategoryId: Int? = null,
    val rating: Int? = null,
    val review: String? = null,
    val provider: ProviderInfo? = null,
    @SerializedName("price_final") val price: Double? = null,
    val client: User? = null,
    val category: ServiceType? = null,
    val quotes: List<Quote>? = emptyList(),
    val distance: Double? = null
) {
    /**
     * Parses the string lat and gives 0.0 when it is null or not numeric: "12.5" yields 12.5,
     * "abc" yields 0.0.
     */
    val latDouble: Double
        get() = lat?.toDoubleOrNull() ?: 0.0
    /**
     * Uses the same rule for lng, so a missing value and a true 0.0 look alike.
     */
    val lngDouble: Double
        get() = lng?.toDoubleOrNull() ?: 0.0
}
