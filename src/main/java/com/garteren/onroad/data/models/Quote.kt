/*
 * Gson model of a priced quote; only id and price are non-nullable, and provider details may come
 * nested, as a bare providerId, or not at all.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class Quote(
    val id: Int,
    val price: Double,
    @SerializedName("payment_methods") val paymentMethods: List<String>? = null,
    @SerializedName("provider_id") val providerId: Int? = null,
    val provider: ProviderInfo?,
    val status: String? = null,
    @SerializedName("canceled_at") val canceledAt: String? = null,
    @SerializedName("cash_collection_requested") val cashCollectionRequested: Boolean? = null
)
