/*
 * Holds the wallet balance read from token_balance, a status string and optional currency details.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class WalletInfo(
    @SerializedName("token_balance")
    val balance: Double,
    val status: String,
    val currency: CurrencyInfo? = null
)
