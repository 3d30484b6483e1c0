/*
 * Draws the provider's wallet: a drawer and scaffold around the balance, the conversion rates and
 * the transaction history, plus three dialogs for transfer, receive-by-QR and recharge.
 * WalletScreen collects the view model's wallet, conversion-rate and operation flows, and owns the
 * flags that open each dialog. Transfers and recharges report back only through operationState,
 * which a LaunchedEffect turns into a snackbar before resetting it. The transfer dialog can read a
 * recipient id from a QR image whose JSON has the same shape ReceiveQRDialog encodes. The recharge
 * dialog needs an account, a token count and a receipt image before it calls rechargeTokens.
 */
package com.garteren.onroad.ui.provider

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.BankAccount
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.data.models.Transaction
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.ui.shared.decodeQr
import com.garteren.onroad.ui.shared.encodeQr
import com.garteren.onroad.ui.shared.uriToPart
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.ImageUtils
import com.garteren.onroad.utils.UiState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

private val Accent = AmberPrimary
private val CardColor = Color(0xFF131B2E)

@Composable
fun WalletScreen(
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    viewModel: WalletViewModel = hiltViewModel()
) {
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val snackbarHostState = remember { SnackbarHostState() }
    val uiState = viewModel.uiState.collectAsState()
    val conversionRates = viewModel.conversionRates.collectAsState()
    val operationState = viewModel.operationState.collectAsState()
    // The dialog flags live in remembered state here, not in the view model. They survive
    // recomposition but start closed again whenever the screen re-enters composition.
    val showRechargeDialog = remember { mutableStateOf(false) }
    val showTransferDialog = remember { mutableStateOf(false) }
    val showReceiveQRDialog = remember { mutableStateOf(false) }

    // Transfers and recharges report here: the transfer dialog closes before its result arrives.
    // The snackbar runs in the screen's scope, so resetting the state does not cancel it.
    LaunchedEffect(operationState.value) {
        when (val state = operationState.value) {
            is UiState.Success -> {
                // The open recharge dialog decides the message: a success while it is still open
                // counts as a recharge, and any other success as a transfer. The flag must be read
                // before the next line clears it, which is also how the recharge dialog closes on
                // success.
                val message = if (showRechargeDialog.value) "Solicitud de recarga enviada" else "Transferencia realizada con éxito"
                showRechargeDialog.value = false
                scope.launch { snackbarHostState.showSnackbar(message) }
                // The effect reruns only when its key changes, so each result is reset after being
                // shown. Otherwise a later result equal to the current one would never reach this
                // block.
                viewModel.resetOperationState()
            }
            is UiState.Error -> {
                scope.launch { snackbarHostState.showSnackbar(state.message) }
                viewModel.resetOperationState()
            }
            else -> {}
        }
    }

    // With gestures off, the drawer opens and closes only through drawerState calls made from the
    // scope, not by swiping.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = false,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = CardColor) {
                WalletDrawerContent(onNavigate, scope, drawerState, onLogout)
            }
        }
    ) {
        WalletScreenScaffold(
            scope, drawerState, viewModel, onNavigate, snackbarHostState, uiState, conversionRates,
            showRechargeDialog, showTransferDialog, showReceiveQRDialog
        )
    }

    // The dialogs are emitted after the drawer and show in their own windows above it. Dismissing
    // the transfer dialog also clears the fetched recipient, so reopening it does not show the
    // previous one.
    if (showTransferDialog.value) {
        TransferDialog(viewModel = viewModel, onDismiss = {
            showTransferDialog.value = false
            viewModel.resetRecipientInfo()
        })
    }
    if (showReceiveQRDialog.value) {
        ReceiveQRDialog(viewModel = viewModel, onDismiss = { showReceiveQRDialog.value = false })
    }
    if (showRechargeDialog.value) {
        // isLoading comes from operationState, so the dialog locks itself while a recharge is in
        // flight. It is closed by the success branch of the effect above, not by its own buttons.
        RechargeDialog(
            viewModel = viewModel,
            conversions = conversionRates.value,
            isLoading = operationState.value is UiState.Loading,
            onDismiss = { showRechargeDialog.value = false }
        )
    }
}

@Composable
internal fun WalletContent(
    walletData: WalletResponse,
    conversions: UiState<List<TokenConversion>>,
    onRechargeClick: () -> Unit,
    onTransferClick: () -> Unit,
    onReceiveClick: () -> Unit
) {
    // A null transaction list is treated as empty, so the badge shows 0 and the empty-state
    // message is drawn.
    val transactions = walletData.transactions.orEmpty()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF222A3D))
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("Balance disponible", color = Color.Gray, fontSize = 13.sp)
                    Text(
                        "${"%.0f".format(walletData.wallet.balance)} XT",
                        color = Accent,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        "Estado: ${walletData.wallet.status}" + (walletData.wallet.currency?.let { " • Moneda: ${it.symbol}" } ?: ""),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        WalletActionButton("Recargar", Icons.Default.Add, onRechargeClick, Modifier.weight(1f))
                        WalletActionButton("Transferir", Icons.Default.Send, onTransferClick, Modifier.weight(1f))
                        WalletActionButton("Recibir", Icons.Default.QrCode, onReceiveClick, Modifier.weight(1f))
                    }
                }
            }
        }
        // ConversionRatesItem is built from the current rate state, and its Content is given this
        // LazyItemScope as receiver.
        item { ConversionRatesItem(conversions).Content(this) }
        item {
            Spacer(modifier = Modifier.height(32.dp))
            SectionHeader(title = "Movimientos", badge = "${transactions.size}")
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (transactions.isEmpty()) {
            item {
                Text(
                    "Aún no tienes movimientos.",
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(24.dp)
                )
            }
        } else {
            // Each row builds a TransactionListItem with the whole list and the wallet, and the
            // index passed to Content selects the row.
            items(transactions.size) { index -> TransactionListItem(transactions, walletData).Content(this, index) }
        }
    }
}

@Composable
private fun WalletActionButton(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Accent)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = Color(0xFF472A00))
            Text(label, color = Color(0xFF472A00), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun SectionHeader(title: String, badge: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
        Surface(color = Accent.copy(alpha = 0.2f), shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, Accent)) {
            Text(badge, color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
        }
    }
}

@Composable
internal fun ConversionRow(conversion: TokenConversion) {
    Row(
        modifier = Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // With a minimum of 10 and a maximum of 20 this reads "10.00 – 20.00". With no maximum it
        // reads "10.00 o más". Number formatting follows the default locale.
        val range = conversion.maxAmount?.let { "%.2f – %.2f".format(conversion.minAmount, it) } ?: "%.2f o más".format(conversion.minAmount)
        Text(range, color = Color.White, fontSize = 14.sp)
        Text("${conversion.tokens} XT", color = Accent, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

@Composable
internal fun StaticConversionTable() {
    Text(
        "No se pudo cargar la tabla de conversión. Usa el botón de actualizar para intentarlo de nuevo.",
        color = Color.Gray,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp)).padding(12.dp)
    )
}

/**
 * Matching ignores case against a fixed set, and any other type counts as a debit: "DEPOSIT" is a
 * credit, "withdrawal" a debit.
 */
private fun isCredit(type: String) = type.lowercase() in setOf("credit", "in", "income", "deposit", "recharge", "transfer_in", "received")

/**
 * Tries three parsers in turn: a timestamp with an offset, then a plain instant, then the
 * "yyyy-MM-dd HH:mm:ss" pattern read as UTC. The result is formatted in the given zone, or UTC
 * when null. If the last parser fails, or the zone id is invalid, the outer runCatching returns
 * the raw text unchanged.
 */
private fun formatTransactionDate(createdAt: String, timezone: String?): String = runCatching {
    val instant = runCatching { OffsetDateTime.parse(createdAt).toInstant() }
        .recoverCatching { Instant.parse(createdAt) }
        .getOrElse { LocalDateTime.parse(createdAt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC) }
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of(timezone ?: "UTC")).format(instant)
}.getOrDefault(createdAt)

@Composable
internal fun TransactionItem(transaction: Transaction, timezone: String?) {
    // The sign comes from the type, not from the stored amount, because the amount is printed
    // through abs. An "income" entry of -50 shows as "+50 XT".
    val credit = isCredit(transaction.type)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardColor)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Without a description, the raw type string is shown as the title.
                Text(transaction.description ?: transaction.type, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                transaction.fromProvider?.let { Text("De: ${it.name}", color = Color.Gray, fontSize = 12.sp) }
                transaction.toProvider?.let { Text("Para: ${it.name}", color = Color.Gray, fontSize = 12.sp) }
                Text(formatTransactionDate(transaction.createdAt, timezone), color = Color.Gray, fontSize = 11.sp)
            }
            Text(
                "${if (credit) "+" else "-"}${"%.0f".format(kotlin.math.abs(transaction.amount))} XT",
                color = if (credit) Color(0xFF10B981) else Color(0xFFEF5350),
                fontWeight = FontWeight.Black,
                fontSize = 16.sp
            )
        }
    }
}

internal fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** The recipient's id read from a QR text: the token_transfer JSON, or else the text's digits. */
private fun recipientIdFromQr(text: String): String? {
    // Accepts the JSON only if its type is token_transfer and provider_id is positive. optInt
    // gives 0 for a missing or non-numeric id, which takeIf rejects.
    // {"type":"token_transfer","provider_id":42} yields "42".
    val fromJson = runCatching { JSONObject(text) }.getOrNull()
        ?.takeIf { it.optString("type") == "token_transfer" }
        ?.optInt("provider_id")?.takeIf { it > 0 }
    // Otherwise every digit in the whole text is kept in order: "ID 4-2" yields "42", and text
    // with no digits yields null. JSON that fails the check above also lands here, so its digits
    // are collected the same way.
    return fromJson?.toString() ?: text.filter { it.isDigit() }.takeIf { it.isNotEmpty() }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun TransferDialog(viewModel: WalletViewModel, onDismiss: () -> Unit) {
    // The step, scanner flag, recipient id and amount are created here but read and written by
    // TransferDialogContent, which drives the steps.
    val step = remember { mutableStateOf(1) }
    val showScanner = remember { mutableStateOf(false) }
    val recipientId = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("") }
    val context = LocalContext.current
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
    // A cancelled pick gives a null uri and nothing happens. A decoded id always fills the field,
    // but the recipient is fetched only if it fits an Int: "99999999999" fills the field without a
    // fetch.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val id = decodeQr(context, uri)?.let { recipientIdFromQr(it) }
            if (id != null) {
                recipientId.value = id
                id.toIntOrNull()?.let { viewModel.fetchRecipient(it) }
            } else {
                showToast(context, "No se encontró un código QR válido en la imagen.")
            }
        }
    }
    // The recipient is collected here and passed as a plain value, so the dialog recomposes when a
    // fetch finishes.
    val recipientState = viewModel.recipientInfo.collectAsState().value

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = CardColor) {
            // TransferDialogContent is rebuilt on every recomposition with the current recipient
            // and all state holders, and Content() draws it.
            TransferDialogContent(
                recipientState, viewModel, onDismiss, step, showScanner, context, recipientId,
                cameraPermissionState, photoPickerLauncher, amountText
            ).Content()
        }
    }
}

@Composable
internal fun RecipientCard(recipient: ProviderInfo) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = ImageUtils.formatImageUrl(recipient.avatar),
                contentDescription = null,
                modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFF2D3449))
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(recipient.name, color = Color.White, fontWeight = FontWeight.Bold)
                Text("ID: ${recipient.id}", color = Color.Gray, fontSize = 12.sp)
                (recipient.averageRating ?: recipient.rating)?.let { Text("★ ${"%.1f".format(it)}", color = Accent, fontSize = 12.sp) }
                recipient.verificationStatus?.let { Text("Verificación: $it", color = Color.Gray, fontSize = 11.sp) }
            }
        }
    }
}

@Composable
internal fun TransferAmountSurfaceContent(amountText: MutableState<String>) {
    Text(
        "Se transferirán ${amountText.value.ifEmpty { "0" }} XT de tu billetera.",
        color = Color.LightGray,
        fontSize = 13.sp,
        modifier = Modifier.padding(12.dp)
    )
}

@Composable
internal fun TransferConfirmContent(recipient: ProviderInfo, amountText: MutableState<String>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Destinatario", color = Color.Gray, fontSize = 12.sp)
        Text("${recipient.name} (ID ${recipient.id})", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text("Monto", color = Color.Gray, fontSize = 12.sp)
        // The amount is the raw typed text, shown unparsed.
        Text("${amountText.value} XT", color = Accent, fontWeight = FontWeight.Black, fontSize = 22.sp)
    }
}

@Composable
internal fun ReceiveQRDialog(viewModel: WalletViewModel, onDismiss: () -> Unit) {
    val userId = viewModel.currentUserId.collectAsState().value
    val userName = viewModel.currentUserName.collectAsState().value
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = CardColor) {
            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Recibir Tokens", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(16.dp))
                // A spinner holds the place until the view model publishes the current user id.
                if (userId == null) {
                    CircularProgressIndicator(color = Accent)
                } else {
                    // The payload has the type and provider_id that recipientIdFromQr checks. It
                    // is remembered per userId, so the bitmap is encoded again only when the id
                    // changes.
                    val qr = remember(userId) { encodeQr("{\"type\":\"token_transfer\",\"provider_id\":$userId}") }
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = "Código QR para recibir tokens",
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp))
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    userName?.let { Text(it, color = Color.White, fontWeight = FontWeight.Bold) }
                    Text("ID: $userId", color = Color.Gray)
                    Text("Muestra este código para que te transfieran tokens.", color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                Spacer(modifier = Modifier.height(16.dp))
                TextButton(onClick = onDismiss) { Text("Cerrar", color = Accent) }
            }
        }
    }
}

@Composable
internal fun RechargeDialog(
    viewModel: WalletViewModel,
    conversions: UiState<List<TokenConversion>>,
    isLoading: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val accountsState = viewModel.bankAccounts.collectAsState().value
    val selectedAccount = remember { mutableStateOf<BankAccount?>(null) }
    val tokensText = remember { mutableStateOf("") }
    val receipt = remember { mutableStateOf<Uri?>(null) }
    val receiptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) receipt.value = uri
    }
    // Parsed again on every recomposition. An empty field, or digits beyond Int range, give 0,
    // which keeps the send button disabled.
    val tokens = tokensText.value.toIntOrNull() ?: 0

    // Taps outside and the back key are ignored while a request is loading.
    Dialog(onDismissRequest = { if (!isLoading) onDismiss() }) {
        Surface(shape = RoundedCornerShape(24.dp), color = CardColor) {
            Column(modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState())) {
                Text("Recargar Tokens", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(16.dp))
                Text("1. Deposita en una de nuestras cuentas:", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // Success lists one selectable row per account, Error shows its message, and any
                // other state shows a small spinner.
                when (accountsState) {
                    is UiState.Success -> accountsState.data.forEach { account ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { selectedAccount.value = account }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = selectedAccount.value?.id == account.id,
                                onClick = { selectedAccount.value = account },
                                colors = RadioButtonDefaults.colors(selectedColor = Accent)
                            )
                            Column {
                                Text(account.bank?.name ?: "Banco", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(
                                    "${account.accountType?.name ?: "Cuenta"} ${account.accountNumber}" +
                                        (account.currency?.let { " (${it.symbol})" } ?: ""),
                                    color = Color.LightGray, fontSize = 12.sp
                                )
                                Text(account.accountHolderName, color = Color.Gray, fontSize = 11.sp)
                            }
                        }
                    }
                    is UiState.Error -> Text(accountsState.message, color = Color.Red, fontSize = 12.sp)
                    else -> CircularProgressIndicator(color = Accent, modifier = Modifier.size(24.dp))
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text("2. Tokens que deseas:", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                OutlinedTextField(
                    value = tokensText.value,
                    onValueChange = { if (it.all { c -> c.isDigit() }) tokensText.value = it },
                    label = { Text("Tokens") },
                    suffix = { Text("XT") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = Color(0xFF1E293B)
                    )
                )
                (conversions as? UiState.Success)?.data?.firstOrNull { it.isActive && it.tokens == tokens }?.let { rate ->
                    Text(
                        "Monto a depositar: ${rate.maxAmount?.let { "%.2f – %.2f".format(rate.minAmount, it) } ?: "%.2f o más".format(rate.minAmount)}",
                        color = Color.LightGray, fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text("3. Comprobante de depósito:", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                OutlinedButton(onClick = { receiptLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (receipt.value != null) "Comprobante seleccionado ✓" else "Elegir comprobante", color = Color.White)
                }
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = {
                        viewModel.rechargeTokens(tokens, selectedAccount.value?.id, uriToPart(context, receipt.value!!, "receipt"))
                    },
                    enabled = !isLoading && tokens > 0 && selectedAccount.value != null && receipt.value != null,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent)
                ) {
                    // While loading, a spinner replaces the label.
                    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF472A00))
                    else Text("Enviar Solicitud", color = Color(0xFF472A00), fontWeight = FontWeight.Bold)
                }
                // Cancel is disabled while loading, matching the guarded dismiss request above.
                TextButton(onClick = onDismiss, enabled = !isLoading, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Cancelar", color = Color(0xFFEF5350))
                }
            }
        }
    }
}
