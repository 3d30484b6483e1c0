/*
 * Wraps a wallet, its movements list (exposed as transactions) and a timezone name.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class WalletResponse(
    val wallet: WalletInfo,
    @SerializedName("movements")
    val transactions: List<Transaction> = emptyList(),
    val timezone: String? = "UTC"
)
