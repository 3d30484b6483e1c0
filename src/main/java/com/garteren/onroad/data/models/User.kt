/*
 * Describes a user as parsed from JSON by Gson. Each SerializedName ties a snake_case key to a
 * differently named property, such as photo_url to avatar. The country field is read through
 * CountryAdapter.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garteren.onroad.utils.CountryAdapter

/**
 * Nullable fields and defaulted fields let a response leave data out. A property can be renamed in
 * Kotlin as long as its SerializedName stays the same; for example, totalJobs still reads
 * total_services.
 */
data class User(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String?,
    val role: String,
    @SerializedName("photo_url")
    val avatar: String?,
    val address: String?,
    @SerializedName("rating_val")
    val averageRating: Double?,
    @SerializedName("total_reviews")
    val totalReviews: Int?,
    @SerializedName("verification_status")
    val verificationStatus: String?,
    @SerializedName("total_services")
    val totalJobs: Int?,
    @SerializedName("total_requests")
    val requestsCount: Int?,
    @SerializedName("service_radius")
    val serviceRadius: Int? = null,
    @SerializedName("is_verified")
    val isVerified: Boolean = false,
    @SerializedName("location_lat")
    val lat: Double? = null,
    @SerializedName("location_lng")
    val lng: Double? = null,
    @SerializedName("token_balance")
    val tokenBalance: Double? = null,
    @SerializedName("currency_symbol")
    val currency: String? = null,
    val reviews: List<Review>? = null,
    @JsonAdapter(CountryAdapter::class)
    val country: Country? = null
)
