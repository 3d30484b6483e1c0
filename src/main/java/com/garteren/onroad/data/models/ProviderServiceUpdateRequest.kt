package com.garteren.onroad.data.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garteren.onroad.utils.BooleanAdapter

/**
 * Request to update service configuration
 */
data class ProviderServiceUpdateRequest(
    @SerializedName("service_category_id") val categoryId: Int,
    @JsonAdapter(BooleanAdapter::class)
    @SerializedName("is_enabled") val isEnabled: Boolean,
    @SerializedName("custom_price") val customPrice: Double?
)
