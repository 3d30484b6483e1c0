package com.garteren.onroad.data.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garteren.onroad.utils.BooleanAdapter

/**
 * Service offered by a provider
 */
data class ProviderServiceConfig(
    val id: Int,
    val name: String,
    val icon: String?,
    @JsonAdapter(BooleanAdapter::class)
    @SerializedName("is_enabled") val isEnabled: Boolean,
    @SerializedName("custom_price") val customPrice: Double?
)
