package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Number of tokens granted for an amount range
 */
data class TokenConversion(
    val id: Int,
    
    @SerializedName("min_amount") val minAmount: Double,
    @SerializedName("max_amount") val maxAmount: Double?,
    val tokens: Int,
    
    @SerializedName("is_active") val isActive: Boolean
)
