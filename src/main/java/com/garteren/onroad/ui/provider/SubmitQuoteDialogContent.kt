/*
 * Renders the body of a dialog for quoting a price on a service request: a tinted header, a price
 * field, payment-method checkboxes and a balance panel. The caller owns all state. The text field
 * writes into `price`, and the checkboxes add to and remove from `selectedMethods`, so the caller
 * reads both once the user is done. `isLoading` disables both inputs, and `hasInsufficientBalance`
 * only changes the tint of the balance panel.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary

/**
 * Lays out every section in one full-width column, top to bottom and aligned to the start edge.
 */
@Composable
fun SubmitQuoteDialogContent(
    service: ServiceRequest,
    price: MutableState<String>,
    userBalance: Double,
    tokenCost: Int,
    currencySymbol: String,
    hasInsufficientBalance: Boolean,
    isLoading: Boolean,
    paymentOptions: Map<String, String>,
    selectedMethods: SnapshotStateList<String>
) = Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = AmberPrimary.copy(alpha = 0.1f)
    ) { SubmitQuoteDialogHeader(service) }
    Spacer(modifier = Modifier.height(16.dp))
    // The edit is kept only if every character is a digit or a dot. For example, "12.5" is
    // accepted, while "12a" is rejected and the field keeps its old text. Clearing the field is
    // allowed because `all` is true for an empty string.
    OutlinedTextField(
        value = price.value,
        onValueChange = { if (it.all { c -> c.isDigit() || c == '.' }) price.value = it },
        label = { PriceFieldLabel(currencySymbol) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        leadingIcon = { PriceFieldLeadingIcon(currencySymbol) },
        enabled = !isLoading,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = AmberPrimary,
            unfocusedBorderColor = Color.Gray,
            focusedLabelColor = AmberPrimary,
            unfocusedLabelColor = Color.Gray
        )
    )
    Spacer(modifier = Modifier.height(16.dp))
    Text(text = "Métodos de Pago Aceptados:", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
    // Each map key is the label the user sees, and its value is the string stored in
    // `selectedMethods`. Rows appear in the map's iteration order.
    for ((key, value) in paymentOptions) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val isSelected = selectedMethods.contains(value)
            Checkbox(
                checked = isSelected,
                onCheckedChange = { isChecked ->
                    if (isChecked) {
                        // Checking a box adds the value only if it is absent, so the list holds no
                        // duplicates. Unchecking removes a value only while more than one is
                        // selected. With only ["cash"] selected, unchecking cash does nothing, so
                        // the last method stays.
                        if (!selectedMethods.contains(value)) selectedMethods.add(value)
                    } else if (selectedMethods.size > 1) selectedMethods.remove(value)
                },
                enabled = !isLoading,
                colors = CheckboxDefaults.colors(checkedColor = AmberPrimary, uncheckedColor = Color.Gray)
            )
            Text(text = key, color = Color.White, fontSize = 14.sp)
        }
    }
    // Unchecking can never empty the list, so this warning shows only when the caller passes an
    // empty list.
    if (selectedMethods.isEmpty()) Text(text = "Debe seleccionar al menos un método", color = Color.Red, fontSize = 10.sp)
    Spacer(modifier = Modifier.height(12.dp))
    // The panel is tinted faint red when the balance is insufficient and faint gray otherwise.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = if (hasInsufficientBalance) Color.Red.copy(alpha = 0.1f) else Color.Gray.copy(alpha = 0.1f)
    ) { BalanceInfo(userBalance, hasInsufficientBalance, tokenCost) }
}
