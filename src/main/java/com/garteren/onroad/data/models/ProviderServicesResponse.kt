/*
 * Gson model that pairs a provider's service configurations with the currency symbol read from
 * "currency_symbol".
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class ProviderServicesResponse(
    val services: List<ProviderServiceConfig>,
    @SerializedName("currency_symbol") val currencySymbol: String
)
