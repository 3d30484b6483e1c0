/*
 * Request body for account sign-up; passwordConfirmation is sent as "password_confirmation", and
 * countryId and referredByEmail default to null so callers can leave them out.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
    val role: String,
    @SerializedName("country_id") val countryId: Int? = null,
    @SerializedName("referred_by_email") val referredByEmail: String? = null
)
