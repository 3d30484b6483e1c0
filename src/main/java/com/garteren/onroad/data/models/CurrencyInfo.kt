/*
 * Pairs a currency's symbol with its code, both non-null strings.
 */
package com.garteren.onroad.data.models

data class CurrencyInfo(
    val symbol: String,
    val code: String
)
