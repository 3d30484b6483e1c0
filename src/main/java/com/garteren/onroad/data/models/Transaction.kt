package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Represents a token transaction
 */
data class Transaction(
    val id: Int,
    
    @SerializedName("tokens") val amount: Double,
    val type: String,
    @SerializedName("concept") val description: String?,
    
    @SerializedName("created_at") val createdAt: String,
    
    // Optional linked metadata
    @SerializedName("from_provider") val fromProvider: ProviderInfo? = null,
    @SerializedName("to_provider") val toProvider: ProviderInfo? = null
)
