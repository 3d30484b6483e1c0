/*
 * Two client screens for recurring scheduled services, both driven by RecurringViewModel's
 * listState and toggleState, and both loading the full schedule list on entry. The reminder screen
 * finds one schedule in that list by the reminder id. From there the client can confirm it, which
 * moves confirmState and on success hands the new request's id to onBook, or skip the cycle
 * through the toggle call, which on success returns via onBack. The list screen shows every
 * schedule with a switch that sends the active or paused status through the same toggle call. Each
 * screen reports failures in its own snackbar, and the shared top bar and detail block keep both
 * layouts alike.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.garteren.onroad.data.models.ScheduledService
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState

// Statuses sent to PUT recurring/{id}/toggle.
internal const val RECURRING_ACTIVE = "active"
/**
 * RECURRING_ACTIVE and RECURRING_PAUSED are the two values the list switch sends; the list shows a
 * schedule as active only when its lowercased status equals RECURRING_ACTIVE, so paused, skipped
 * or any other value appears as paused.
 */
internal const val RECURRING_PAUSED = "paused"
/**
 * Sent only by the reminder screen's skip button, for the current cycle.
 */
internal const val RECURRING_SKIPPED = "skipped"

/**
 * Top bar used by both screens; only the title differs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecurringTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        navigationIcon = { BackIconButton(onBack).Content() },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF0B1326),
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White
        )
    )
}

// The details of one schedule: service type, frequency, next date, address and provider.
@Composable
private fun ScheduledServiceDetails(service: ScheduledService) {
    // A missing category falls back to "Servicio", the address is cut at two lines, and the
    // provider line is left out when no preferred provider is set.
    Column {
        Text(service.category?.name ?: "Servicio", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Frecuencia: ${frequencyLabel(service.frequency)}", color = Color(0xFFB0BEC5), fontSize = 13.sp)
        Text("Próximo servicio: ${service.nextServiceDate}", color = Color(0xFFB0BEC5), fontSize = 13.sp)
        Text(service.address, color = Color(0xFFB0BEC5), fontSize = 12.sp, maxLines = 2)
        service.preferredProvider?.let {
            Text("Especialista: ${it.name}", color = Color(0xFFB0BEC5), fontSize = 12.sp)
        }
    }
}

/**
 * One cycle of a scheduled service, opened from its reminder: "Confirmar" books it (the new
 * request opens), "Omitir este ciclo" skips it and returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecurringReminderScreen(
    reminderId: Int,
    onBack: () -> Unit,
    onBook: (Int) -> Unit,
    viewModel: RecurringViewModel = hiltViewModel()
) {
    // confirmState and toggleState are watched separately, so booking and skipping each drive
    // their own progress, navigation and error handling.
    val listState = viewModel.listState.collectAsState()
    val confirmState = viewModel.confirmState.collectAsState()
    val toggleState = viewModel.toggleState.collectAsState()
    // remember keeps one snackbar host across recompositions, so a message in progress is not
    // lost.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the list is requested once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.fetchRecurringServices() }
    // Keyed on the state value, so the effect runs again on every change. States are reset before
    // onBook because the effect also runs on entering composition, and a Success still held by the
    // view model would otherwise trigger navigation a second time. showSnackbar suspends until the
    // message goes away, and a newer state cancels it.
    LaunchedEffect(confirmState.value) {
        when (val state = confirmState.value) {
            is UiState.Success -> {
                viewModel.resetStates()
                onBook(state.data.id)
            }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }
    // Same pattern for skipping: a Success resets the states and leaves the screen, while an Error
    // shows its message and the screen stays.
    LaunchedEffect(toggleState.value) {
        when (val state = toggleState.value) {
            is UiState.Success -> {
                viewModel.resetStates()
                onBack()
            }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }

    Scaffold(
        containerColor = Color(0xFF0B1326),
        topBar = { RecurringTopBar("Recordatorio de servicio", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Idle is grouped with Loading, so the screen shows a spinner rather than nothing
            // before a result arrives.
            when (val state = listState.value) {
                is UiState.Idle, is UiState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AmberPrimary
                )
                is UiState.Error -> Text(state.message, color = Color.Red, modifier = Modifier.align(Alignment.Center))
                is UiState.Success -> {
                    // There is no endpoint for one schedule, so it is found in the list.
                    val service = state.data.find { it.id == reminderId }
                    // The schedule whose id equals reminderId is used. If the list loaded but
                    // holds no such id (say 7 is asked for and the list has 3 and 5), this message
                    // is shown instead of the actions.
                    if (service == null) {
                        Text(
                            "No se encontró el servicio programado",
                            color = Color.Gray,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    } else {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                "Tu servicio programado está por llegar",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                                shape = RoundedCornerShape(16.dp),
                                border = BorderStroke(1.dp, Color(0xFF2D3449))
                            ) {
                                Box(modifier = Modifier.padding(16.dp)) { ScheduledServiceDetails(service) }
                            }
                            Spacer(modifier = Modifier.height(24.dp))
                            // Confirm sends reminderId, which equals the found schedule's id. The
                            // button is disabled while a confirm is loading, so no second request
                            // is sent while one is pending.
                            Button(
                                onClick = { viewModel.confirmReminder(reminderId) },
                                enabled = confirmState.value !is UiState.Loading,
                                modifier = Modifier.fillMaxWidth().height(52.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary, contentColor = Color(0xFF472A00))
                            ) {
                                // While confirming, the label is swapped for a spinner in the
                                // button's content colour.
                                if (confirmState.value is UiState.Loading) {
                                    CircularProgressIndicator(color = Color(0xFF472A00))
                                } else {
                                    Text("CONFIRMAR SERVICIO", fontWeight = FontWeight.ExtraBold)
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Skipping reuses the toggle call with RECURRING_SKIPPED and is
                            // disabled only while a toggle is loading.
                            TextButton(
                                onClick = { viewModel.toggleServiceStatus(reminderId, RECURRING_SKIPPED) },
                                enabled = toggleState.value !is UiState.Loading,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The content builder gets the toggleState holder and is then
                                // invoked with the button's RowScope as this.
                                SkipCycleButtonContent(toggleState)(this)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The client's scheduled services, each with a switch that pauses or resumes it.
 */
@Composable
fun RecurringServicesListScreen(
    onBack: () -> Unit,
    viewModel: RecurringViewModel = hiltViewModel()
) {
    val listState = viewModel.listState.collectAsState()
    val toggleState = viewModel.toggleState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Loads the list once per entry, as the reminder screen does.
    LaunchedEffect(Unit) { viewModel.fetchRecurringServices() }
    // Only errors are reported here; a Success is neither shown nor reset. The switches follow
    // listState alone, so they flip only once the listed status changes.
    LaunchedEffect(toggleState.value) {
        val state = toggleState.value
        if (state is UiState.Error) snackbarHostState.showSnackbar(state.message)
    }

    Scaffold(
        containerColor = Color(0xFF0B1326),
        topBar = { RecurringTopBar("Viajes recurrentes", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // LoadedContent receives listState, and the lambda gets the loaded schedules.
            LoadedContent(listState.value) { schedules ->
                if (schedules.isEmpty()) {
                    Text(
                        "No tienes servicios recurrentes",
                        color = Color.Gray,
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // No item keys are given, so rows are identified by their position in the
                        // list.
                        items(schedules) { service ->
                            val isActive = service.status.lowercase() == RECURRING_ACTIVE
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                                shape = RoundedCornerShape(16.dp),
                                border = BorderStroke(1.dp, Color(0xFF2D3449))
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The weight lets the details take the width left after the
                                    // switch column.
                                    Box(modifier = Modifier.weight(1f)) { ScheduledServiceDetails(service) }
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        // Turning a switch on sends RECURRING_ACTIVE and turning
                                        // it off sends RECURRING_PAUSED for that schedule's id.
                                        // One toggleState serves all rows, so every switch is
                                        // disabled while any toggle is loading.
                                        Switch(
                                            checked = isActive,
                                            onCheckedChange = { checked ->
                                                viewModel.toggleServiceStatus(
                                                    service.id,
                                                    if (checked) RECURRING_ACTIVE else RECURRING_PAUSED
                                                )
                                            },
                                            enabled = toggleState.value !is UiState.Loading,
                                            colors = SwitchDefaults.colors(checkedTrackColor = AmberPrimary)
                                        )
                                        // The label and its colour follow isActive from the list,
                                        // not the switch's position during a pending change.
                                        Text(
                                            if (isActive) "Activo" else "Pausado",
                                            color = if (isActive) AmberPrimary else Color.Gray,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
