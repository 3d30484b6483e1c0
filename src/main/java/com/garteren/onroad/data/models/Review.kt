/*
 * Holds one client review read by Gson; @SerializedName maps JSON keys like client_name onto
 * differently named properties.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class Review(
    val id: Int? = null,
    @SerializedName("client_name") val userName: String,
    val rating: Int,
    @SerializedName("review") val comment: String?,
    @SerializedName("created_at") val createdAt: String
)
