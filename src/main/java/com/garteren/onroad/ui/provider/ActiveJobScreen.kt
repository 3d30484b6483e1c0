/*
 * Shows the provider an accepted job and lets the provider step it through its statuses up to
 * completion. ActiveJobScreen fetches the job by orderId, asks for fine location once, and picks
 * between an error, a spinner or ActiveJobBody. ActiveJobBody draws a map with the job and the
 * provider's position above a detail card whose button moves the job to the next status listed in
 * nextJobStatus. Intermediate steps are sent at once, while the last step opens a dialog that
 * requires a client rating before sending "completed". The completing flag marks that final
 * request so its success leaves the screen, while other successes only show a snackbar.
 */
package com.garteren.onroad.ui.provider

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch

/** The status that follows each status of an accepted job, with the label of its button. */
internal val nextJobStatus = mapOf(
    "accepted" to ("en_route" to "Voy en Camino"),
    "en_route" to ("arrived" to "He Llegado"),
    "arrived" to ("in_progress" to "Iniciar Trabajo"),
    "in_progress" to ("completed" to "Finalizar Trabajo"),
)

/**
 * An orderId of zero or below is never fetched and is shown as not found.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun ActiveJobScreen(
    orderId: Int,
    onBack: () -> Unit,
    viewModel: ProviderDashboardViewModel = hiltViewModel()
) {
    val jobDetail = viewModel.jobDetail.collectAsState()
    val statusUpdateState = viewModel.statusUpdateState.collectAsState()
    val currentLocation = viewModel.currentLocation.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Controls the finish dialog; set by the step that leads to "completed" and cleared on
    // confirm, cancel or dismissal.
    val showFinishDialog = remember { mutableStateOf(false) }
    // Set just before the completed status is sent, and read when a Success arrives to choose
    // between leaving and showing a snackbar. It is cleared on Error so that a later step's
    // success does not close the screen.
    val completing = remember { mutableStateOf(false) }
    // The view model shares the device position only with this permission.
    val locationPermission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)

    // The permission is requested once on entry when not already granted; a refusal does not block
    // the rest of the screen.
    LaunchedEffect(Unit) {
        if (!locationPermission.status.isGranted) locationPermission.launchPermissionRequest()
    }
    // Keyed on orderId, so a new id refetches, and ids of zero or below are never sent.
    LaunchedEffect(orderId) {
        if (orderId > 0) viewModel.fetchJobDetail(orderId)
    }
    // resetOperationStates is called first on both outcomes. If it changes statusUpdateState, this
    // effect restarts and its coroutine is cancelled, so the snackbars are launched in scope,
    // which outlives the effect, rather than awaited here.
    LaunchedEffect(statusUpdateState.value) {
        when (val state = statusUpdateState.value) {
            is UiState.Success -> {
                viewModel.resetOperationStates()
                if (completing.value) onBack()
                else scope.launch { snackbarHostState.showSnackbar("Estado actualizado") }
            }
            is UiState.Error -> {
                completing.value = false
                viewModel.resetOperationStates()
                scope.launch { snackbarHostState.showSnackbar(state.message) }
            }
            else -> {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (orderId > 0) "Trabajo #$orderId" else "Trabajo", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF131B2E),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFF0B1326)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branches are checked in order: a bad orderId wins over any fetched state, then an
            // error, then the loaded job; Idle or Loading fall through to the spinner.
            val state = jobDetail.value
            when {
                orderId <= 0 -> JobMessage("Trabajo no encontrado.", onBack, Modifier.align(Alignment.Center))
                state is UiState.Error -> JobMessage(state.message, onBack, Modifier.align(Alignment.Center))
                // A null currentLocation gives a null providerPosition, which leaves out the
                // provider's marker. Each step is checked before it is sent: "completed" only
                // opens the rating dialog, while any other step is sent at once, so a job at
                // "arrived" sends "in_progress".
                state is UiState.Success -> ActiveJobBody(
                    job = state.data,
                    providerPosition = currentLocation.value?.let { LatLng(it.latitude, it.longitude) },
                    isUpdating = statusUpdateState.value is UiState.Loading,
                    onAdvance = { next ->
                        if (next == "completed") showFinishDialog.value = true
                        else viewModel.updateJobStatus(orderId, next)
                    }
                )
                else -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = AmberPrimary)
            }
        }
    }

    // rating and comment are remembered inside this branch, so they are dropped when the dialog
    // closes, and each opening starts from 0 stars and an empty comment.
    if (showFinishDialog.value) {
        val rating = remember { mutableIntStateOf(0) }
        val comment = remember { mutableStateOf("") }
        // Finalizar stays disabled until a star is picked. On confirm, completing is set, the
        // dialog closes and the request goes out with the chosen rating and the comment; a blank
        // comment such as "  " is sent as null.
        AlertDialog(
            onDismissRequest = { showFinishDialog.value = false },
            title = { Text("Finalizar y calificar al cliente", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Tapping the nth star sets the rating to n, from 1 to 5; the star content
                    // reads the rating state.
                    Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                        (1..5).forEach { index ->
                            IconButton(onClick = { rating.intValue = index }) { RatingStarContent(index, rating)() }
                        }
                    }
                    OutlinedTextField(
                        value = comment.value,
                        onValueChange = { comment.value = it },
                        label = { Text("Comentario") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = AmberPrimary
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        completing.value = true
                        showFinishDialog.value = false
                        viewModel.updateJobStatus(orderId, "completed", rating.intValue, comment.value.ifBlank { null })
                    },
                    enabled = rating.intValue > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                ) { Text("Finalizar", color = Color(0xFF472A00), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showFinishDialog.value = false }) { Text("Cancelar") }
            },
            containerColor = Color(0xFF1E293B)
        )
    }
}

/**
 * Error text with a button back; the caller passes the modifier that centres it in the Box.
 */
@Composable
private fun JobMessage(message: String, onBack: () -> Unit, modifier: Modifier) {
    Column(modifier = modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color.Red, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)) {
            Text("Volver", color = Color.Black, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ActiveJobBody(
    job: ServiceRequest,
    providerPosition: LatLng?,
    isUpdating: Boolean,
    onAdvance: (String) -> Unit
) {
    // The initial camera is centred on the job at zoom 15. The initializer runs only when the
    // state is first created, so later changes to the job's coordinates do not move the camera.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(job.latDouble, job.lngDouble), 15f)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // The weight gives the map all the height left after the detail card, which takes only
        // what its content needs.
        GoogleMap(
            modifier = Modifier.fillMaxWidth().weight(1f),
            cameraPositionState = cameraPositionState,
            uiSettings = MapUiSettings(zoomControlsEnabled = false)
        ) {
            ActiveJobMarkerContent(job)()
            // The provider's own marker is drawn in azure, and only while a position is known.
            providerPosition?.let {
                Marker(
                    state = MarkerState(position = it),
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                    title = "Tu ubicación"
                )
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(job.category?.name ?: "Servicio", color = AmberPrimary, fontWeight = FontWeight.Bold)
                    StatusBadge(status = job.status)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A missing description or address gets placeholder text instead of an empty line.
                Text(job.description ?: "Sin descripción", color = Color.White, fontWeight = FontWeight.Bold)
                Text(job.address ?: "Ubicación desconocida", color = Color.Gray, fontSize = 13.sp)
                // The client block, and within it the phone line, is left out when its value is
                // null.
                job.client?.let { client ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Cliente: ${client.name}", color = Color.White, fontSize = 14.sp)
                    client.phone?.let { Text("Teléfono: $it", color = Color.Gray, fontSize = 13.sp) }
                }
                // Formatted with the device's default locale, unlike the rating on the public
                // profile: 12.5 shows as "12.50", or as "12,50" where the locale uses a comma.
                job.price?.let { Text("Precio: ${"%.2f".format(it)}", color = Color(0xFF4DB6AC), fontSize = 14.sp) }
                // The status is lowercased before the lookup, so "EN_ROUTE" yields ("arrived", "He
                // Llegado"); "completed" and any unknown status have no entry and show no button.
                nextJobStatus[job.status.lowercase()]?.let { (next, label) ->
                    Spacer(modifier = Modifier.height(16.dp))
                    // Disabled while any status update is loading, so a second step is not sent
                    // while one is pending.
                    Button(
                        onClick = { onAdvance(next) },
                        enabled = !isUpdating,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                    ) {
                        // During an update the label gives way to a spinner; otherwise the label
                        // builder runs with the button's RowScope.
                        if (isUpdating) CircularProgressIndicator(color = Color(0xFF472A00))
                        else ActiveJobButtonContent(next, label)(this)
                    }
                }
            }
        }
    }
}
