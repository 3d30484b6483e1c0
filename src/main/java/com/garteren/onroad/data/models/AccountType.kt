/*
 * Pairs an account type's numeric id with its name.
 */
package com.garteren.onroad.data.models

data class AccountType(
    val id: Int,
    val name: String
)
