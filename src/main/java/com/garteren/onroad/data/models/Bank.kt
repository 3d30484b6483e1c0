/*
 * Value holder pairing an integer id with a name; equality compares both fields.
 */
package com.garteren.onroad.data.models

data class Bank(
    val id: Int,
    val name: String
)
