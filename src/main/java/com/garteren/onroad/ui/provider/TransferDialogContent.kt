/*
 * Renders a three-step transfer dialog body. Step 1 finds a recipient by typed ID, camera QR scan
 * or gallery image, step 2 takes a whole-number amount, and step 3 shows a summary and sends the
 * transfer. Each screen change is made by writing step, showScanner, recipientId or amountText,
 * which the caller owns and whose reads here make Compose redraw. Lookups go to the view model
 * through fetchRecipient and resetRecipientInfo, and their result arrives only through
 * recipientState. That value is fixed when the instance is built, so a new lookup result needs a
 * new instance to show.
 */
package com.garteren.onroad.ui.provider

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.ui.shared.ScannerView
import com.garteren.onroad.utils.UiState
import org.json.JSONObject

// Esta clase muestra el contenido del diálogo de transferencia, incluyendo la lógica de selección de destinatario, entrada de monto y confirmación.
@OptIn(ExperimentalPermissionsApi::class)
internal class TransferDialogContent (
    private val recipientState: UiState<ProviderInfo>,
    private val viewModel: WalletViewModel,
    private val onDismiss: () -> Unit,
    private val step: MutableState<Int>,
    private val showScanner: MutableState<Boolean>,
    private val context: Context,
    private val recipientId: MutableState<String>,
    private val cameraPermissionState: PermissionState,
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val amountText: MutableState<String>,
){
    /**
     * Reads step.value and showScanner.value during composition, so a write to either from any
     * callback redraws this column with the matching step.
     */
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Any step value other than 1 or 2 gets the confirmation title, while the body below
            // renders only for 1, 2 and 3.
            val title = when (step.value) {
                1 -> "Identificar Destinatario"
                2 -> "Ingresar Monto"
                3 -> "Confirmar Transferencia"
                else -> "Confirmar Transferencia"
            }
            Text(
                title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(24.dp))

            when (step.value) {
                1 -> { // PASO 1: ESCANEAR O INGRESAR ID
                    // The camera view replaces the ID field while showScanner is true. Closing it,
                    // by the button or by a usable scan, brings the field back, with recipientId
                    // already filled after a scan.
                    if (showScanner.value) {
                        Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(16.dp))) {
                            ScannerView(onScanned = { qrCode ->
                                Log.d("TransferDialog", "Scanned QR: $qrCode")
                                try {
                                    // Text that is not a JSON object makes this constructor throw,
                                    // which sends plain-text codes to the catch branch below.
                                    val json = JSONObject(qrCode)
                                    Log.d("TransferDialog", "Parsed JSON: $json")
                                    // A JSON object whose type key is missing or different goes to
                                    // the digit fallback in the else branch.
                                    if (json.optString("type") == "token_transfer") {
                                        // optInt returns 0 when provider_id is missing or not a
                                        // number, so the check below ignores such codes; nothing
                                        // is set and the scanner stays open.
                                        val extractedId = json.optInt("provider_id")
                                        if (extractedId > 0) {
                                            // The field is written before the lookup starts, so
                                            // the ID shown matches the one being fetched once
                                            // showScanner returns to the field view.
                                            recipientId.value = extractedId.toString()
                                            showScanner.value = false
                                            viewModel.fetchRecipient(extractedId)
                                        }
                                    } else {
                                        // Si el JSON no es de tipo token_transfer, se toman solo los dígitos del contenido como ID.
                                        val qrDataClean = qrCode.filter { it.isDigit() }
                                        // All digits of the object text are joined, so
                                        // {"driver":"42"} gives 42. A digit string beyond the Int
                                        // range, such as eleven digits, fills the field but starts
                                        // no lookup because toIntOrNull returns null.
                                        if (qrDataClean.isNotEmpty()) {
                                            recipientId.value = qrDataClean
                                            showScanner.value = false
                                            qrDataClean.toIntOrNull()?.let { viewModel.fetchRecipient(it) }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Fallback si el QR es un String plano
                                    val qrDataClean = qrCode.filter { it.isDigit() }
                                    // Plain text such as ID-0042 becomes 0042, which is stored as
                                    // shown and looked up as 42.
                                    if (qrDataClean.isNotEmpty()) {
                                        recipientId.value = qrDataClean
                                        showScanner.value = false
                                        qrDataClean.toIntOrNull()?.let { viewModel.fetchRecipient(it) }
                                    } else {
                                        // Only this branch reports an unreadable code. A JSON code
                                        // with no digits or a non-positive provider_id gives no
                                        // message.
                                        showToast(context, "C\u00f3digo QR no v\u00e1lido.")
                                    }
                                }
                            })
                            // Placed after the scanner inside the Box, so it is drawn on top, at
                            // the top-right corner.
                            IconButton(onClick = { showScanner.value = false }, Modifier.align(Alignment.TopEnd).padding(16.dp).background(Color.Black.copy(.5f), CircleShape)) { Icon(Icons.Default.Close, null, tint = Color.White) }
                        }
                    } else {
                        // Edits that contain a non-digit are dropped, so the field holds only
                        // digits or is empty; digits too many for an ID start no lookup. Each edit
                        // clears the previous lookup, so a new ID is validated again.
                        OutlinedTextField(
                            value = recipientId.value,
                            onValueChange = { if (it.all { c -> c.isDigit() }) { recipientId.value = it; viewModel.resetRecipientInfo() } },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = AmberPrimary,
                                unfocusedBorderColor = Color(0xFF1E293B)
                            ),
                            label = { Text("ID de Conductor") },
                            trailingIcon = {
                                Row {
                                    // Without camera permission the tap only asks for it. The
                                    // scanner opens on a later tap once permission is granted.
                                    IconButton(onClick = {
                                        if (cameraPermissionState.status.isGranted) showScanner.value = true
                                        else cameraPermissionState.launchPermissionRequest()
                                    }) {
                                        Icon(Icons.Default.QrCodeScanner, "Escanear QR", tint = Color.White)
                                    }
                                    // Opens a picker for any image type. The chosen Uri goes to
                                    // the callback registered with this launcher by the caller,
                                    // not to code in this class.
                                    IconButton(onClick = { photoPickerLauncher.launch("image/*") }) {
                                        Icon(Icons.Default.PhotoLibrary, "Elegir QR de la galería", tint = Color.White)
                                    }
                                }
                            },
                        )
                        Spacer(Modifier.height(16.dp))
                        // Branches on the lookup result held by this instance; each outcome offers
                        // a different next action.
                        when (recipientState) {
                            is UiState.Loading -> CircularProgressIndicator(color = AmberPrimary)
                            is UiState.Success -> {
                                RecipientCard(recipientState.data)
                                Spacer(Modifier.height(16.dp))
                                // Within this class, step 2 is reached only from this button,
                                // which appears only after a successful lookup.
                                Button(
                                    onClick = { step.value = 2 },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                                ) {
                                    Text("Continuar")
                                }
                            }
                            is UiState.Error -> {
                                // A null message falls back to a fixed not-found text.
                                Text(recipientState.message ?: "ID no encontrado", color = Color.Red, fontSize = 12.sp)
                                // This call runs during composition, so it logs again on every
                                // redraw while the error state stays.
                                Log.e("TransferDialog", "Recipient error: ${recipientState.message}")
                            }
                            else -> {
                                // The idle branch offers manual validation only once an ID is
                                // typed. An ID too large for an Int makes this button do nothing.
                                if (recipientId.value.isNotEmpty()) {
                                    Button(
                                        onClick = { recipientId.value.toIntOrNull()?.let { viewModel.fetchRecipient(it) } },
                                        modifier = Modifier.fillMaxWidth(),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B))
                                    ) {
                                        Text("Validar Usuario")
                                    }
                                }
                            }
                        }
                    }
                }
                2 -> { // PASO 2: SELECCIONAR MONTO
                    // Uses the same digit-only filter as the ID field, so the text is empty or all
                    // digits, and no decimal point or sign can be entered.
                    OutlinedTextField(
                        value = amountText.value,
                        onValueChange = { if (it.all { c -> c.isDigit() }) amountText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = AmberPrimary,
                            unfocusedBorderColor = Color(0xFF1E293B)
                        ),
                        label = { Text("Ingresar Monto") },
                        suffix = { Text("XT") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(12.dp))
                    Surface (
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFF1E293B).copy(alpha = .5f)
                    )
                    {
                        // Receives the same state object that the field above writes to.
                        TransferAmountSurfaceContent(amountText)
                    }
                    Spacer(Modifier.height(24.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Going back leaves recipientState and amountText as they are, so step 1
                        // still shows the loaded recipient and the amount is kept for a later
                        // return.
                        TextButton(onClick = { step.value = 1 }, Modifier.weight(1F)) { Text("ATRÁS") }
                        // Advances only for a positive Int. Empty text and values beyond
                        // Int.MAX_VALUE parse to null and count as 0, so 0, an empty field and
                        // 3000000000 all leave the step unchanged without a message.
                        Button(
                            onClick = {
                                if ((amountText.value.toIntOrNull() ?: 0) > 0) step.value = 3
                            },
                            modifier = Modifier.weight(1F),
                            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                        ) {
                            Text("CONFIRMAR")
                        }
                    }
                }
                3 -> { // PASO 3: CONFIRMAR
                    // Without a loaded recipient this step shows only its title and no buttons,
                    // since the cancel row below is also hidden at step 3.
                    if (recipientState is UiState.Success) {
                        val recipient = recipientState.data
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
                        ) {
                            TransferConfirmContent(recipient, amountText)
                        }
                        Spacer(Modifier.height(24.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = {step.value = 2}, Modifier.weight(1F)) { Text("Atrás") }
                            // toInt runs on text that step 2 let through only after it parsed to a
                            // positive Int. The dialog closes right after the call, without
                            // waiting for the transfer result.
                            Button(
                                onClick = {
                                    viewModel.transferTokens(recipient.id, amountText.value.toInt())
                                    onDismiss()
                                },
                                modifier = Modifier.weight(1F),
                                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                            ) {
                                Icon(Icons.Default.Bolt, null, tint = Color.Black)
                                Spacer(Modifier.width(8.dp))
                                Text("Confirmar Transferencia")
                            }
                        }
                    }
                }
            }
            // Cancel appears on steps 1 and 2 only, and not while the scanner is open; step 3
            // relies on its own back button.
            if (step.value < 3 && !showScanner.value) {
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onDismiss) {
                    Text("Cancelar transferencia", color = Color(0xFFEF5350), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
