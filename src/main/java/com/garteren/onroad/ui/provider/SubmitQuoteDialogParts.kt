/*
 * Small composables that fill the slots of the quote dialog. One is a header summarising the
 * service request, two are the label and leading text of the price field built from a currency
 * symbol, and one is a row showing the token cost against the user's balance. Each one only draws
 * what it is given: the insufficient-balance flag and the cost are computed by the caller.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary

// Slots of SubmitQuoteDialogContent.

@Composable
internal fun SubmitQuoteDialogHeader(service: ServiceRequest) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Each of the three fields falls back to fixed placeholder text when null. The description
        // is clipped to two lines and the address to one.
        Text(service.category?.name ?: "Servicio", color = AmberPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(service.description ?: "Sin descripción", color = Color.White, fontSize = 13.sp, maxLines = 2)
        Text(service.address ?: "Ubicación desconocida", color = Color.Gray, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
internal fun PriceFieldLabel(currencySymbol: String) = Text("Precio del servicio ($currencySymbol)")

/**
 * The trailing space keeps the currency symbol apart from the digits typed after it.
 */
@Composable
internal fun PriceFieldLeadingIcon(currencySymbol: String) = Text("$currencySymbol ")

/**
 * hasInsufficientBalance only recolours the icon and the balance line red. It does not compare the
 * balance and cost itself.
 */
@Composable
internal fun BalanceInfo(userBalance: Double, hasInsufficientBalance: Boolean, tokenCost: Int) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Toll, contentDescription = null, tint = if (hasInsufficientBalance) Color.Red else Color(0xFFFBC02D), modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            Text("Costo: $tokenCost Tokens", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // "%.0f" rounds the balance to a whole number, so 12.6 prints as 13.
            Text(
                "Tu Balance: ${"%.0f".format(userBalance)} Tokens",
                color = if (hasInsufficientBalance) Color.Red else Color.LightGray,
                fontSize = 11.sp
            )
        }
    }
}
