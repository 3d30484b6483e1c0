/*
 * Request body sending a quote's price and its accepted payment methods as "payment_methods".
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class QuoteRequest(
    val price: Double,
    @SerializedName("payment_methods") val paymentMethods: List<String>
)
