package com.garteren.onroad.data.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.garteren.onroad.utils.BooleanAdapter

/**
 * Represents a category of service
 */
data class ServiceType(
    val id: Int,
    val name: String,
    val slug: String,
    
    @SerializedName("icon_url") val iconUrl: String?,
    val description: String?,
    
    @JsonAdapter(BooleanAdapter::class) 
    @SerializedName("is_recurring") 
    val isRecurring: Boolean = false
)
