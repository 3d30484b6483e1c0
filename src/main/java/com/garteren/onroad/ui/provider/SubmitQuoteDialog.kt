/*
 * Shows a dark Compose dialog where a provider enters a price for a service request, picks the
 * payment methods they accept, and sees the token cost of that price next to their balance. The
 * price text and the chosen method keys live in remembered state. Each recomposition turns the
 * text into a tier cost with calculateTokenCost and compares it with userBalance, which colors the
 * token card and turns the send button on or off. Confirming passes the parsed price and a list of
 * method keys to onConfirm. While isLoading is true, the inputs, dismissal and both buttons are
 * locked and a spinner replaces the button label.
 */
package com.garteren.onroad.ui.provider

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary

@Composable
fun SubmitQuoteDialog(
    service: ServiceRequest,
    userBalance: Double,
    currencySymbol: String = "Q",
    isLoading: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (price: Double, selectedMethods: List<String>) -> Unit
) {
    // The price is kept as raw text so that partial input such as "12." stays editable. It is
    // parsed only when the cost is computed and when confirming.
    var price by remember { mutableStateOf("") }
    // Maps the Spanish labels shown to the user onto the keys passed to onConfirm. mapOf keeps
    // insertion order, so the checkboxes appear as Efectivo, Tarjeta, Transferencia.
    val paymentOptions = mapOf("Efectivo" to "cash", "Tarjeta" to "card", "Transferencia" to "transfer")
    // Starts with only "cash" selected. Being a snapshot state list, each add or remove triggers
    // recomposition of the checkboxes and the button.
    val selectedMethods = remember { mutableStateListOf("cash") }

    // Debug para ver qué balance recibe el diálogo
    LaunchedEffect(userBalance) {
        // Logs once when the dialog enters composition and again each time userBalance changes. A
        // change to currencySymbol alone does not log.
        Log.d("QUOTE_DIALOG", "User balance in dialog: $userBalance $currencySymbol")
    }

    // Recomputed on every recomposition from the current text. For example, "75" gives 3 tokens
    // and "" gives 0.
    val requiredTokens = calculateTokenCost(price)
    // A balance exactly equal to the cost is enough. With an empty or invalid price the cost is 0,
    // so a zero or positive balance never blocks; "Enviar" then stays off, as it needs a cost above 0.
    val isBalanceInsufficient = userBalance < requiredTokens

    // Outside taps and back presses are ignored while loading, so the dialog cannot close in the
    // middle of a submission.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = {
            Text("Enviar Cotización", fontWeight = FontWeight.Bold, color = Color.White, fontSize = 20.sp)
        },
        text = {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                // The safe call lets a request with no category still render this line.
                Text("para: ${service.category?.name}", color = Color.Gray, fontSize = 14.sp)

                // SECCIÓN DE TOKENS: costo de la cotización y balance del usuario
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isBalanceInsufficient) Color(0xFFB71C1C).copy(alpha = 0.2f) 
                                         else Color(0xFF2C2C2E)
                    ),
                    border = BorderStroke(1.dp, if (isBalanceInsufficient) Color.Red else Color(0xFFFBC02D))
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Toll, 
                            contentDescription = null, 
                            tint = if (isBalanceInsufficient) Color.Red else Color(0xFFFBC02D), 
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = "Costo: $requiredTokens Tokens",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // "%.0f" rounds the balance for display only. A balance of 4.6 shows
                            // as "5", yet the comparison still uses 4.6 against a cost of 5, so
                            // the card turns red.
                            Text(
                                text = "Tu Balance: ${"%.0f".format(userBalance)} Tokens",
                                color = if (isBalanceInsufficient) Color.Red else Color.LightGray,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                OutlinedTextField(
                    value = price,
                    onValueChange = { newText -> if (newText.all { it.isDigit() || it == '.' }) price = newText },
                    label = { Text("Precio del servicio ($currencySymbol)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    singleLine = true,
                    leadingIcon = { Text("$currencySymbol ") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedLabelColor = Color(0xFFFBC02D),
                        unfocusedLabelColor = Color.Gray
                    )
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                Text(
                    "¿Qué métodos de pago aceptas?",
                    color = Color.White,
                    modifier = Modifier.padding(vertical = 8.dp),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                
                // Each entry produces one checkbox row. Its checked state is read from
                // selectedMethods by key, not by label.
                paymentOptions.forEach { (label, key) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // A box adds its key only when moving from unchecked, and the key is
                        // absent in that case, so this path never adds duplicates. Unchecking
                        // every box empties the list, which disables Enviar.
                        Checkbox(
                            checked = selectedMethods.contains(key),
                            enabled = !isLoading,
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFFFBC02D),
                                uncheckedColor = Color.Gray,
                                checkmarkColor = Color.Black
                            ),
                            onCheckedChange = { isChecked ->
                                if (isChecked) selectedMethods.add(key) else selectedMethods.remove(key)
                            }
                        )
                        Text(text = label, color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { 
                    val p = price.toDoubleOrNull()
                    if (p != null && selectedMethods.isNotEmpty() && !isBalanceInsufficient && !isLoading) {
                        // onClick repeats the enabled checks before calling. toList hands over a
                        // separate list, so later toggles do not change what the caller received.
                        // A cost above 0 implies p is above 0.
                        onConfirm(p, selectedMethods.toList())
                    }
                },
                enabled = requiredTokens > 0 && selectedMethods.isNotEmpty() && !isBalanceInsufficient && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AmberPrimary,
                    disabledContainerColor = Color.Gray
                )
            ) {
                // The spinner takes the label's place, so the button keeps roughly the same size
                // during submission.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color(0xFF472A00),
                        strokeWidth = 2.dp
                    )
                } else {
                    // The label is white while the balance is short, to contrast with the grey
                    // disabled container.
                    Text(
                        "Enviar",
                        color = if (isBalanceInsufficient) Color.White else Color(0xFF472A00),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        dismissButton = { 
            TextButton(onClick = onDismiss, enabled = !isLoading) { 
                // Cancel calls onDismiss directly. The enabled flag above blocks it during
                // loading, the same way onDismissRequest is blocked.
                Text("Cancelar", color = Color.Red) 
            } 
        },
        containerColor = Color(0xFF131B2E)
    )
}

/**
 * Maps price text to a tier, with each upper bound inclusive: 25 gives 1, 25.01 gives 2, 100 gives
 * 3, 100.5 gives 5, and 600 gives 10. Text that cannot be parsed counts as 0.0.
 */
private fun calculateTokenCost(price: String): Int {
    val amount = price.toDoubleOrNull() ?: 0.0
    return when {
        // Zero, and any empty or unparseable price, costs nothing. The dialog reads a cost of 0 as
        // "no valid price yet".
        amount <= 0 -> 0
        amount <= 25.0 -> 1
        amount <= 50.0 -> 2
        amount <= 100.0 -> 3
        amount <= 250.0 -> 5
        amount <= 500.0 -> 7
        else -> 10
    }
}
