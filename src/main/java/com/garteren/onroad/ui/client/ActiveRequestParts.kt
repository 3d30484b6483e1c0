/*
 * Building blocks for the client's active service request screen. They include thin wrappers over
 * the request card, the empty card and the cancel dialog buttons, state accessors for map helpers,
 * and the quote, specialist, progress, rating and recurring-setup widgets. Quote acceptance goes
 * straight to DashboardViewModel.acceptQuote with the active request and quote ids. The dialogs
 * keep their own picks in remembered state and hand the final values back through callbacks.
 * Values travel in Compose State holders, so readers see the latest request and flags when they
 * read them. LoadedContent maps any UiState to a spinner, error text or content.
 */
package com.garteren.onroad.ui.client

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.Quote
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.ImageUtils
import com.garteren.onroad.utils.UiState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Called by ActiveRequestScreenBody; each hands on to the class that draws it.

@Composable
internal fun ColumnScope.ActiveRequestDetailsCard(
    context: Context,
    status: String,
    activeRequest: State<ServiceRequest?>,
    onNavigateToProfile: (Int) -> Unit,
    viewModel: DashboardViewModel,
    cancelServiceState: State<UiState<ServiceRequest?>>,
    showCancelDialog: MutableState<Boolean>
) {
    // The result of ActiveRequestCardContent is called with this ColumnScope, so its content lays
    // out inside the caller's Column.
    ActiveRequestCardContent(
        context, status, activeRequest, onNavigateToProfile, viewModel, cancelServiceState, showCancelDialog
    )(this)
}

/**
 * Expression body forwarding to EmptyRequestCardContent with the same callback.
 */
@Composable
internal fun ColumnScope.ActiveRequestEmptyCardContent(onGoHome: () -> Unit) = EmptyRequestCardContent(onGoHome)

@Composable
internal fun ActiveRequestCancelConfirm(viewModel: DashboardViewModel, showCancelDialog: MutableState<Boolean>) =
    ActiveRequestCancelButton(viewModel, showCancelDialog)

@Composable
internal fun ActiveRequestCancelDismiss(showCancelDialog: MutableState<Boolean>) =
    ActiveRequestDismissButton(showCancelDialog)

// Plain accessors used by ActiveRequestMarkers, ActiveRequestCameraReset,
// ActiveRequestMapSyncAction and ActiveRequestStatusText.
internal fun readManualSync(state: State<Boolean?>): Boolean = state.value == true
/**
 * Reading value inside a composable subscribes it to changes; anywhere else it is a one-off
 * snapshot.
 */
internal fun readActiveRequest(state: State<ServiceRequest?>): ServiceRequest? = state.value
/**
 * As with readManualSync, a null flag reads as false, so an unset state never counts as editing.
 */
internal fun readIsEditing(state: MutableState<Boolean?>): Boolean = state.value == true
internal fun readSuppressAutoGeocode(state: MutableState<Boolean?>): Boolean = state.value == true
/**
 * Writes go through the holder, so any composable reading it recomposes with the new value.
 */
internal fun writeSuppressAutoGeocode(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun writeAddressText(state: MutableState<String?>, value: String) { state.value = value }
internal fun readLocationData(state: State<DashboardViewModel.LocationData?>): DashboardViewModel.LocationData? = state.value

@Composable
private fun ProviderAvatar(provider: ProviderInfo?, size: Int) {
    // The dark circle is drawn behind the image, so a missing or still-loading avatar leaves a
    // filled circle.
    AsyncImage(
        model = ImageUtils.formatImageUrl(provider?.avatar),
        contentDescription = "Avatar",
        modifier = Modifier.size(size.dp).clip(CircleShape).background(Color(0xFF2D3449))
    )
}

@Composable
private fun RatingLine(rating: Double?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Star, contentDescription = null, tint = AmberPrimary, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        // One decimal in US locale, so 4.66 shows as 4.7 with a point on any device; null shows
        // Nuevo.
        Text(
            text = rating?.let { String.format(Locale.US, "%.1f", it) } ?: "Nuevo",
            color = Color(0xFFB0BEC5),
            fontSize = 12.sp
        )
    }
}

/**
 * One quote: the provider, the price and the accepted payment methods, and the button that
 * accepts it. The placeholder request (id -1) cannot accept.
 */
@Composable
internal fun ColumnScope.QuoteCardContent(
    quote: Quote,
    viewModel: DashboardViewModel,
    activeRequest: State<ServiceRequest?>
) {
    val provider = quote.provider
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Quote rows use a 44 dp avatar and the specialist card uses 52 dp; ProviderAvatar takes
        // the size as a plain Int of dp.
        ProviderAvatar(provider, 44)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(provider?.name ?: "Especialista", color = Color.White, fontWeight = FontWeight.Bold)
            // averageRating wins when present and rating is the fallback; with neither, the line
            // reads Nuevo.
            RatingLine(provider?.averageRating ?: provider?.rating)
            // A null or empty list skips the line; otherwise the methods are joined with commas.
            if (!quote.paymentMethods.isNullOrEmpty()) {
                Text(quote.paymentMethods.joinToString(", "), color = Color(0xFFB0BEC5), fontSize = 11.sp)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The price always has two decimals in US format. With no currency the leading space
            // is trimmed, so 12.5 becomes 12.50.
            Text(
                text = "${provider?.currency ?: ""} ${String.format(Locale.US, "%.2f", quote.price)}".trim(),
                color = AmberPrimary,
                fontWeight = FontWeight.ExtraBold
            )
            // The click rereads activeRequest at tap time, so a null request does nothing even if
            // the enabled flag was computed earlier.
            Button(
                onClick = { activeRequest.value?.let { viewModel.acceptQuote(it.id, quote.id) } },
                enabled = activeRequest.value != null && activeRequest.value?.id != -1,
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary, contentColor = Color(0xFF472A00)),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Aceptar", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The assigned provider: avatar, name, rating, accepted payment methods and the call and WhatsApp
 * buttons, which pass the provider's phone.
 */
@Composable
internal fun SpecialistCard(
    provider: ProviderInfo,
    paymentMethods: List<String>?,
    onCall: (String) -> Unit,
    onWhatsApp: (String) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ProviderAvatar(provider, 52)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Tu especialista", color = Color(0xFFB0BEC5), fontSize = 11.sp)
            // Unlike in the quote row, provider is non-null here, so the name shows without a
            // fallback.
            Text(provider.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            RatingLine(provider.averageRating ?: provider.rating)
            if (!paymentMethods.isNullOrEmpty()) {
                Text("Pagos: ${paymentMethods.joinToString(", ")}", color = Color(0xFFB0BEC5), fontSize = 11.sp)
            }
        }
        // Both contact buttons appear only when the provider has a phone, and each receives the
        // same string.
        provider.phone?.let { phone ->
            IconButton(onClick = { onWhatsApp(phone) }) {
                Icon(Icons.Default.Chat, contentDescription = "WhatsApp", tint = Color(0xFF25D366))
            }
            IconButton(onClick = { onCall(phone) }) {
                Icon(Icons.Default.Call, contentDescription = "Llamar", tint = AmberPrimary)
            }
        }
    }
}

/**
 * Ordered statuses with their on-screen labels. The order decides how far the stepper lights, so a
 * new status must go in its place in the sequence.
 */
private val stepperSteps = listOf(
    "accepted" to "ASIGNADO",
    "en_route" to "EN CAMINO",
    "arrived" to "LLEGÓ",
    "in_progress" to "EN SERVICIO",
    "completed" to "COMPLETADO"
)

// Progress over the job's statuses; the steps up to the current one are lit.
@Composable
internal fun ProgressStepper(currentStatus: String) {
    // The status is matched in lowercase, so EN_ROUTE finds index 1. A status not in the list
    // gives -1, leaving every step grey and none bold.
    val current = stepperSteps.indexOfFirst { it.first == currentStatus.lowercase() }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // index <= current lights every step up to and including the current one; with current at
        // 2, ASIGNADO, EN CAMINO and LLEGÓ are lit.
        stepperSteps.forEachIndexed { index, (_, label) ->
            val reached = index <= current
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.weight(1f)) {
                Spacer(
                    modifier = Modifier.size(12.dp).clip(CircleShape)
                        .background(if (reached) AmberPrimary else Color(0xFF2D3449))
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Labels are single-line at 8 sp so all five fit across the row; only the current
                // step is bold.
                Text(
                    label,
                    color = if (reached) Color.White else Color.Gray,
                    fontSize = 8.sp,
                    fontWeight = if (index == current) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
            }
        }
    }
}

// Content of the cancel button: a spinner while the cancel call runs.
@Composable
internal fun RowScope.CancelButtonContent(cancelState: State<UiState<ServiceRequest?>>) {
    // Only Loading swaps in the spinner; any other state shows the label again.
    if (cancelState.value is UiState.Loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = AmberPrimary, strokeWidth = 2.dp)
    } else {
        Text("Cancelar solicitud", fontWeight = FontWeight.Bold)
    }
}

/**
 * Rating of a finished service: 1 to 5 stars and an optional comment. Submitting is blocked while
 * a submit runs; "Omitir" dismisses.
 */
@Composable
fun RatingDialog(
    provider: ProviderInfo?,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (rating: Int, comment: String?) -> Unit
) {
    // remember keeps the stars and comment only while the dialog stays composed; a configuration
    // change resets them to 0 and empty.
    val rating = remember { mutableIntStateOf(0) }
    val comment = remember { mutableStateOf("") }
    // Outside taps and back are ignored while submitting, so the dialog cannot disappear during a
    // running request.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        containerColor = Color(0xFF1E2A42),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFB0BEC5),
        title = { Text("Califica el servicio", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("¿Cómo fue tu experiencia con ${provider?.name ?: "el especialista"}?")
                Spacer(modifier = Modifier.height(12.dp))
                // Tapping star n sets the rating to n and lights stars 1 to n. Tapping a lower
                // star lowers the rating, and nothing returns it to 0.
                Row {
                    (1..5).forEach { star ->
                        Icon(
                            Icons.Default.Star,
                            contentDescription = "$star estrellas",
                            tint = if (star <= rating.intValue) AmberPrimary else Color(0xFF2D3449),
                            modifier = Modifier.size(40.dp).clickable { rating.intValue = star }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // A blank or whitespace-only comment is submitted as null. The submit button stays
                // off until at least one star is picked.
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    label = { Text("Comentario (opcional)", fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogFieldColors()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(rating.intValue, comment.value.ifBlank { null }) },
                enabled = !isSubmitting && rating.intValue > 0,
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
            ) {
                RatingSubmitContent(isSubmitting)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("Omitir", color = Color.White) }
        }
    )
}

/**
 * Keys sent to onSetup, paired with their Spanish chip labels; frequencyLabel reads the same
 * table.
 */
private val recurringFrequencies = listOf("weekly" to "Semanal", "monthly" to "Mensual", "quarterly" to "Trimestral")
/**
 * Wait choices in hours; the dialog starts on 24.
 */
private val recurringWaitHours = listOf(2, 6, 12, 24)

// Frequency label in Spanish; an unknown value is shown as it is.
internal fun frequencyLabel(frequency: String): String =
    recurringFrequencies.firstOrNull { it.first == frequency }?.second ?: frequency

/**
 * Counts from now: weekly adds 7 days, quarterly adds 3 months, and monthly or any other value
 * adds 1 month. Calendar clamps to the target month's last day when the same day does not exist
 * there.
 */
private fun nextDateFor(frequency: String): String {
    val calendar = Calendar.getInstance()
    when (frequency) {
        "weekly" -> calendar.add(Calendar.DAY_OF_YEAR, 7)
        "quarterly" -> calendar.add(Calendar.MONTH, 3)
        else -> calendar.add(Calendar.MONTH, 1)
    }
    // Formatted in Locale.US so the digits stay ASCII whatever the device locale, matching the
    // yyyy-MM-dd hint.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
}

/**
 * Offer to repeat the finished service with the same provider: the frequency, the hours the
 * preferred provider has to take each cycle and the next date (yyyy-MM-dd).
 */
@Composable
fun RecurringSetupDialog(
    provider: ProviderInfo?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSetup: (frequency: String, waitTimeHours: Int, nextServiceDate: String) -> Unit
) {
    // Starts on monthly, 24 hours and the matching date. As in the rating dialog, these picks live
    // in remember and reset if the dialog is recreated.
    val frequency = remember { mutableStateOf("monthly") }
    val waitHours = remember { mutableIntStateOf(24) }
    val nextDate = remember { mutableStateOf(nextDateFor("monthly")) }
    // Dismissal by an outside tap or back is blocked while the setup call runs.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        containerColor = Color(0xFF1E2A42),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFB0BEC5),
        title = { Text("¿Programar este servicio?", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("Repite este servicio con ${provider?.name ?: "el mismo especialista"}.")
                Spacer(modifier = Modifier.height(12.dp))
                Text("Frecuencia", color = Color.White, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing a frequency also recomputes the date from today, replacing any date
                    // typed earlier.
                    recurringFrequencies.forEach { (value, label) ->
                        FilterChip(
                            selected = frequency.value == value,
                            onClick = {
                                frequency.value = value
                                nextDate.value = nextDateFor(value)
                            },
                            label = { Text(label, fontSize = 12.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = AmberPrimary,
                                labelColor = Color.White
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text("Espera a tu especialista (horas)", color = Color.White, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    recurringWaitHours.forEach { hours ->
                        FilterChip(
                            selected = waitHours.intValue == hours,
                            onClick = { waitHours.intValue = hours },
                            label = { Text("$hours h", fontSize = 12.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = AmberPrimary,
                                labelColor = Color.White
                            )
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The date is free text. The confirm button only checks that it is not blank, so
                // the format is checked by whoever handles onSetup.
                OutlinedTextField(
                    value = nextDate.value,
                    onValueChange = { nextDate.value = it },
                    label = { Text("Próxima fecha (AAAA-MM-DD)", fontSize = 12.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogFieldColors()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSetup(frequency.value, waitHours.intValue, nextDate.value) },
                enabled = !isLoading && nextDate.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary, contentColor = Color(0xFF472A00))
            ) {
                // A spinner in the dark content color stands in for the label while loading, and
                // the button stays disabled meanwhile.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF472A00), strokeWidth = 2.dp)
                } else {
                    Text("PROGRAMAR", fontWeight = FontWeight.ExtraBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) { Text("Ahora no", color = Color.White) }
        }
    )
}

/**
 * Narrower than authFieldColors: only the text and border colors are set, and the rest keep the
 * Material defaults.
 */
@Composable
private fun dialogFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = AmberPrimary,
    unfocusedBorderColor = Color(0xFF2D3449)
)

/**
 * A screen's state in its Box: the spinner while idle or loading, the error's text, or [content]
 * with the loaded data.
 */
@Composable
internal fun <T> BoxScope.LoadedContent(state: UiState<T>, content: @Composable BoxScope.(T) -> Unit) {
    // Idle and Loading share the spinner, so a screen that has not started loading looks the same
    // as one that is waiting. Error text is centred, red and padded. Only Success calls content,
    // passing its data.
    when (state) {
        is UiState.Idle, is UiState.Loading -> CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = AmberPrimary
        )
        is UiState.Error -> Text(
            state.message,
            color = Color.Red,
            modifier = Modifier.align(Alignment.Center).padding(24.dp)
        )
        is UiState.Success -> content(state.data)
    }
}
