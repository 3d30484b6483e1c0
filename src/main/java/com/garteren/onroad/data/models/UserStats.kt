/*
 * Holds a user's job count, request count and average rating, read from snake_case JSON keys.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class UserStats(
    @SerializedName("total_jobs")
    val totalJobs: Int,
    @SerializedName("requests_count")
    val requestsCount: Int,
    @SerializedName("average_rating")
    val averageRating: Double
)
