/*
 * Holds a provider's profile as Gson parses it from JSON, mapping snake_case keys to properties
 * and reading country through CountryAdapter; two computed properties supply defaults for job
 * count and location text.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garteren.onroad.utils.CountryAdapter

data class ProviderInfo(
    val id: Int,
    val name: String,
    val phone: String?,
    @SerializedName("photo_url") val avatar: String?,
    val rating: Double?,
    val address: String? = null,
    @JsonAdapter(CountryAdapter::class) val country: Country? = null,
    @SerializedName("rating_average") val averageRating: Double? = null,
    @SerializedName("completed_services_count") val totalJobsRaw: Double? = null,
    @SerializedName("total_requests_count") val requestsCount: Int? = null,
    @SerializedName("verification_status") val verificationStatus: String? = null,
    @SerializedName("location_lat") val lat: Double? = null,
    @SerializedName("location_lng") val lng: Double? = null,
    @SerializedName("currency_symbol") val currency: String? = null,
    val reviews: List<Review>? = null
) {
    /**
     * toInt truncates toward zero, so 12.7 becomes 12, and a missing count gives 0.
     */
    val totalJobs: Int get() = totalJobsRaw?.toInt() ?: 0
    /**
     * Uses the address first, then the country name, then a fixed placeholder if both are null.
     */
    val locationDisplay: String get() = address ?: country?.name ?: "Ubicación no disponible"
}
