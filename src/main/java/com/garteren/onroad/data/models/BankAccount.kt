/*
 * Bank account record; SerializedName maps its snake_case JSON keys to these camelCase fields.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Bank, account type and currency are nullable, so callers must check them before use.
 */
data class BankAccount(
    val id: Int,
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("account_holder_name") val accountHolderName: String,
    val bank: Bank? = null,
    @SerializedName("account_type") val accountType: AccountType? = null,
    val currency: CurrencyInfo? = null
)
