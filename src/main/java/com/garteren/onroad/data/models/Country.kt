/*
 * Country record; Gson reads the JSON key time_zone into timeZone.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

/**
 * Code, time zone and currency are nullable and may be absent.
 */
data class Country(
    val id: Int,
    val name: String,
    val code: String? = null,
    @SerializedName("time_zone") val timeZone: String? = null,
    val currency: CurrencyInfo? = null
)
