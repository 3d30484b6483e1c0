package com.garteren.onroad.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Double.formatAmount(): String {
    val symbols = DecimalFormatSymbols(Locale.US)

    // Si el número es exacto (como 2500.0), usa #,##0
    // Si tiene centavos (como 223.90), usa #,##0.00

    val format = if (this % 1.0 == 0.0) {
        // Whole amounts have no decimals: 2500.0 gives "2,500".
        DecimalFormat("#,##0", symbols)
    } else {
        // Fractional amounts always show two decimals: 1234.5 gives "1,234.50".
        DecimalFormat("#,##0.00", symbols)
    }

    // US symbols are used regardless of the device locale, so the output is always a comma
    // grouping and a dot decimal.
    return format.format(this)
}
