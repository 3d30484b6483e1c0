/*
 * Shows one service request from the shared DashboardViewModel and reacts to the results of the
 * cancel, rating and recurring-setup operations. The screen collects the view model's flows as
 * State objects and keeps its own dialog, editing and suggestion flags in remembered state. It
 * hands both, unread, to ActiveRequestScreenBody, so the body reads the current values when it
 * draws. Keyed LaunchedEffects run the one-shot reactions: one tells the view model which job to
 * follow, others open the rating dialog, show errors in the snackbar, or leave through onHome
 * after a successful cancel or recurring setup.
 */
package com.garteren.onroad.ui.client

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.garteren.onroad.utils.UiState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.flow.drop

/**
 * Follows one request: the map, its status, the quotes or the assigned provider, and the cancel,
 * rating and recurring dialogs (ActiveRequestScreenBody). With a jobId the view model follows that
 * request; without one, the client's current request.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ActiveRequestScreen(
    jobId: Int? = null,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onProfileClick: (Int) -> Unit,
    dashboardViewModel: DashboardViewModel
) {
    val viewModel = dashboardViewModel
    // Keyed on jobId, so the view model is retargeted each time the argument changes, including to
    // null.
    LaunchedEffect(jobId) { viewModel.setTargetServiceId(jobId) }

    // These stay State objects rather than values because they are passed on to the body, which
    // reads them itself.
    val activeRequest = viewModel.activeRequest.collectAsState()
    val uiState = viewModel.uiState.collectAsState()
    val isManualSyncInProgress = viewModel.isManualSyncInProgress.collectAsState()
    val locationData = viewModel.locationState.collectAsState()
    val cancelServiceState = viewModel.cancelServiceState.collectAsState()
    val ratingState = viewModel.ratingState.collectAsState()
    val recurringSetupState = viewModel.recurringSetupState.collectAsState()
    val lastFinishedRequest = viewModel.lastFinishedRequest.collectAsState()
    // The Body compares lower-case statuses.
    val status = activeRequest.value?.status?.lowercase() ?: ""

    // These flags use remember rather than rememberSaveable, so they reset when the screen's
    // composition is recreated.
    val isEditing = remember { mutableStateOf(false) }
    val suppressAutoGeocode = remember { mutableStateOf(false) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val showRatingDialog = remember { mutableStateOf(false) }
    val showRecurringDialog = remember { mutableStateOf(false) }
    val shouldGoHome = remember { mutableStateOf(false) }
    val isSearchingSuggestions = remember { mutableStateOf(false) }
    val addressText = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    // The request the recurring offer is about: the current one, or the one just rated and cleared.
    val finishedOrActive = remember { derivedStateOf { activeRequest.value ?: lastFinishedRequest.value } }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Granting the permission at the prompt refreshes the location straight away.
    val locationPermission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) { granted ->
        if (granted) viewModel.refreshLocation()
    }
    // Runs once. With the permission already granted it refreshes the location, otherwise it asks,
    // and the callback above handles the answer.
    LaunchedEffect(Unit) {
        if (locationPermission.status.isGranted) viewModel.refreshLocation()
        else locationPermission.launchPermissionRequest()
    }

    LaunchedEffect(activeRequest.value?.address) {
        // While the user is editing, a new address from the request does not overwrite the typed
        // text.
        if (!isEditing.value) addressText.value = activeRequest.value?.address ?: ""
    }
    LaunchedEffect(Unit) {
        // drop(1) skips the first emission, so the suggestions present when collection starts are
        // not shown; only later search results fill the list.
        viewModel.addressSuggestions.drop(1).collect { suggestions.value = it }
    }
    LaunchedEffect(Unit) {
        viewModel.isSearchingSuggestions.collect { isSearchingSuggestions.value = it }
    }
    LaunchedEffect(Unit) {
        viewModel.navigateBackEvent.collect(
            NavigateBackCollector<Unit>(onHome, finishedOrActive, shouldGoHome, showRecurringDialog)
        )
    }
    // A rating event opens the dialog only for a completed, unrated request: a replayed event
    // must not open it over a new, open one.
    LaunchedEffect(Unit) {
        viewModel.ratingEvent.collect {
            val request = activeRequest.value
            // Example: an event arrives while the status is still "in_progress", so nothing opens
            // here; the status effect below opens the dialog once the status becomes "completed".
            if (!viewModel.hasAlreadyShownRating.value && request?.status?.lowercase() == "completed" && request.rating == null) {
                showRatingDialog.value = true
            }
        }
    }
    // The rating dialog also opens when the completed request arrives after its event.
    LaunchedEffect(status) {
        val request = activeRequest.value
        // replayCache holds an event that was emitted earlier, so a completed request arriving
        // after its event still opens the dialog exactly where the event handler above skipped it.
        if (status == "completed" && request?.rating == null && !viewModel.hasAlreadyShownRating.value &&
            viewModel.ratingEvent.replayCache.isNotEmpty()
        ) {
            showRatingDialog.value = true
        }
    }
    // Keyed on the state, so each new cancel result runs this once; a new result cancels a
    // snackbar that is still showing.
    LaunchedEffect(cancelServiceState.value) {
        when (val state = cancelServiceState.value) {
            is UiState.Success -> {
                // The operation states are reset before leaving, so a later screen does not see
                // this Success again.
                viewModel.resetOperationStates()
                onHome()
            }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }
    // A successful rating closes the dialog; an error keeps it open and shows the message.
    LaunchedEffect(ratingState.value) {
        when (val state = ratingState.value) {
            is UiState.Success -> showRatingDialog.value = false
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }
    LaunchedEffect(recurringSetupState.value) {
        when (val state = recurringSetupState.value) {
            is UiState.Success -> {
                // shouldGoHome is set before the dialog flag is cleared and the screen leaves for
                // home.
                shouldGoHome.value = true
                showRecurringDialog.value = false
                viewModel.resetOperationStates()
                onHome()
            }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }

    // The system back gesture goes to onBack, not to onHome.
    BackHandler { onBack() }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFF0B1326)
    ) { padding ->
        ActiveRequestScreenBody(
            viewModel, onHome, activeRequest, status, isManualSyncInProgress, locationPermission,
            isEditing, suppressAutoGeocode, addressText, locationData, context, scope, uiState,
            isSearchingSuggestions, snackbarHostState, suggestions, onProfileClick, cancelServiceState,
            showCancelDialog, showRatingDialog, ratingState, showRecurringDialog, shouldGoHome
        )(padding)
    }
}
