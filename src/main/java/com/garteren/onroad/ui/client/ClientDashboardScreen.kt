/*
 * Client home screen and the dialog that creates a service request. ClientDashboardScreen collects
 * the view model's state, forwards its navigation events to onNavigate, asks again on every resume
 * whether a running request should be opened, and asks for the location permission so
 * locationState gets filled. DashboardContent draws the greeting, a banner for a running request
 * and a two-column grid of service types. Tapping a type stores it in selectedService, which opens
 * RequestServiceDialog. In the dialog the map centre is the service point: when the camera stops,
 * its address is looked up on the IO dispatcher; while the user types, suggestions are searched
 * after a pause. The dialog closes once createRequestState becomes Success.
 */
package com.garteren.onroad.ui.client

import android.Manifest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.ServiceType
import com.garteren.onroad.data.models.User
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext

/**
 * Home of a client: the drawer (ClientDashboardSurfaceContent) around the dashboard scaffold. The
 * view model's navigation events ("active_service/{id}") are forwarded to onNavigate, and on every
 * resume a request still running is offered again.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ClientDashboardScreen(
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    viewModel: DashboardViewModel = hiltViewModel()
) {
    // These are kept as State objects so the scaffold and drawer read the latest values when they
    // recompose.
    val uiState = viewModel.uiState.collectAsState()
    val servicesState = viewModel.servicesState.collectAsState()
    val userState = viewModel.userState.collectAsState()
    val locationState = viewModel.locationState.collectAsState()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    LaunchedEffect(Unit) {
        // Collection lives as long as this screen is composed; each navigation event reaches
        // onNavigate through NavigationCollector.
        viewModel.navigationEvent.collect(NavigationCollector(onNavigate))
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old registration
    // is disposed with the effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkPendingNavigation()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Being the last expression, this object is the effect's DisposableEffectResult and runs
        // when the effect leaves the composition or its key changes.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The device position fills locationState, which the request dialog starts from.
    val locationPermission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) { granted ->
        if (granted) viewModel.refreshLocation()
    }
    // Runs once per composition of the screen: with the permission it refreshes the location at
    // once, otherwise the request's answer goes to the callback above.
    LaunchedEffect(Unit) {
        if (locationPermission.status.isGranted) viewModel.refreshLocation()
        else locationPermission.launchPermissionRequest()
    }

    // The drawer and the scaffold share one drawerState and scope, so the menu button in the
    // scaffold can open the drawer that the surface content closes.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ClientDashboardSurfaceContent(onNavigate, scope, drawerState, onLogout, userState)
        }
    ) {
        // The scaffold gets the State holders, not their values, and decides itself what to read.
        ClientDashboardScaffold(
            onNavigateNav = onNavigate,
            scope = scope,
            drawerState = drawerState,
            viewModel = viewModel,
            uiState = uiState,
            servicesState = servicesState,
            userState = userState,
            locationState = locationState
        )
    }
}

/**
 * Dashboard body: top bar, greeting, the banner of a running request and the grid of service
 * types. Tapping a type opens the request dialog, which confirms through onCreateRequest.
 */
@Composable
fun DashboardContent(
    activeRequest: ServiceRequest?,
    servicesState: UiState<List<ServiceType>>,
    userState: UiState<User>,
    locationState: DashboardViewModel.LocationData?,
    onMenuClick: () -> Unit,
    onNotifsClick: () -> Unit,
    viewModel: DashboardViewModel,
    onCreateRequest: (String, Int, Double, Double, String) -> Unit
) {
    // A null value means no dialog; a chosen service type opens RequestServiceDialog below.
    val selectedService = remember { mutableStateOf<ServiceType?>(null) }
    // The name shows only when the user state is Success; Loading, Idle or Error fall back to
    // "Usuario".
    val userName = (userState as? UiState.Success)?.data?.name

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onMenuClick) {
                Icon(Icons.Default.Menu, contentDescription = "Menú", tint = Color.White)
            }
            Text(
                "OnRoad",
                color = AmberPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onNotifsClick) {
                Icon(Icons.Default.Notifications, contentDescription = "Notificaciones", tint = Color.White)
            }
        }

        Text(
            text = "Hola, ${userName ?: "Usuario"}",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Text("¿Qué servicio necesitas hoy?", color = Color(0xFFB0BEC5), fontSize = 14.sp)
        Spacer(modifier = Modifier.height(16.dp))

        // Banner of the running request; finished ones are not shown.
        if (activeRequest != null && activeRequest.status.lowercase() !in listOf("completed", "cancelled", "rejected")) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, AmberPrimary)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Solicitud activa", color = AmberPrimary, fontWeight = FontWeight.Bold)
                    Text(
                        text = activeRequest.description ?: "",
                        color = Color.White,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                    Text(
                        text = activeRequest.address ?: "",
                        color = Color(0xFFB0BEC5),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        Text("Servicios", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // Idle is treated like Loading, so the spinner shows before the first fetch as well; an
        // Error shows the message with a retry.
        when (servicesState) {
            is UiState.Loading, is UiState.Idle -> {
                Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AmberPrimary)
                }
            }
            is UiState.Error -> Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(servicesState.message, color = Color.Red, fontSize = 13.sp)
                Button(
                    onClick = { viewModel.retry() },
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                ) { Text("Reintentar", fontWeight = FontWeight.Bold, color = Color.Black) }
            }
            is UiState.Success -> {
                // weight(1f) gives the grid the height left under the header, so it scrolls within
                // that space instead of taking unbounded height inside the Column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(servicesState.data) { service ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { selectedService.value = service },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                            shape = RoundedCornerShape(16.dp),
                            border = BorderStroke(1.dp, Color(0xFF2D3449))
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Icon(
                                    Icons.Default.Build,
                                    contentDescription = null,
                                    tint = AmberPrimary,
                                    modifier = Modifier.size(28.dp)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(service.name, color = Color.White, fontWeight = FontWeight.Bold)
                                // Services without a description show just the name.
                                service.description?.let {
                                    Text(it, color = Color(0xFFB0BEC5), fontSize = 11.sp, maxLines = 2)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn only while a service is selected. Dismissing it clears the selection and
    // calls resetOperationStates, so the next dialog does not open showing the previous create
    // result.
    selectedService.value?.let { service ->
        RequestServiceDialog(
            service = service,
            model = viewModel,
            location = locationState,
            onDismiss = {
                selectedService.value = null
                viewModel.resetOperationStates()
            },
            onConfirm = onCreateRequest
        )
        // The dialog closes once the request exists; the view model then navigates to it.
        val createState = viewModel.createRequestState.collectAsState()
        // Keyed on the create state, so the dialog is closed once per new Success; Loading and
        // Error leave it open with its own feedback.
        LaunchedEffect(createState.value) {
            if (createState.value is UiState.Success) selectedService.value = null
        }
    }
}

/**
 * Request dialog: a map whose centre is the service point (its address is looked up when the
 * camera stops), the address field with suggestions and search, the description and the confirm
 * button. A server error stays shown in the dialog.
 */
@Composable
fun RequestServiceDialog(
    service: ServiceType,
    model: DashboardViewModel,
    location: DashboardViewModel.LocationData?,
    onDismiss: () -> Unit,
    onConfirm: (String, Int, Double, Double, String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val description = remember { mutableStateOf("") }
    // The initial address comes from the location known at first composition; later locations
    // reach the field only through the camera move and the lookup that follows.
    val address = remember { mutableStateOf(location?.address ?: "") }
    val isEditing = remember { mutableStateOf(false) }
    val isGeocoding = remember { mutableStateOf(false) }
    val isSearchingSuggestions = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<String>()) }
    val mapLoaded = remember { mutableStateOf(false) }
    val createState = model.createRequestState.collectAsState()
    // With no location the camera starts at a fixed fallback point; zoom 15 is used in both cases.
    val cam = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(
            location?.let { LatLng(it.lat, it.lng) } ?: LatLng(14.6349, -90.5069), 15f
        )
    }

    // A device position arriving later moves the camera, once the map can take camera updates.
    LaunchedEffect(location, mapLoaded.value) {
        // Moving the camera before onMapLoaded fires is avoided by waiting for mapLoaded; a
        // location that arrives later reruns this effect.
        if (mapLoaded.value) location?.let { moveCameraToLocation(cam, it) }
    }
    // Keyed on isMoving, so it also runs at the start while the camera is still and looks up the
    // initial centre. A new movement cancels a pending lookup, so an older, slower result cannot
    // overwrite a newer one.
    LaunchedEffect(cam.isMoving) {
        // While the user is editing, a camera stop does not replace the typed address.
        if (!cam.isMoving && !isEditing.value) {
            isGeocoding.value = true
            // The lookup runs on the IO dispatcher, and its result is written back to the field on
            // the composition's thread.
            address.value = withContext(Dispatchers.IO) { lookUpAddress(model, cam.position.target) }
            isGeocoding.value = false
        }
    }
    // Suggestions follow the typed text, 600 ms after the last keystroke.
    LaunchedEffect(address.value) {
        // Each keystroke changes the key and cancels the waiting run, which acts as a debounce.
        // Example: "Av " (three characters) starts the 600 ms wait, and typing "Av 5" within it
        // restarts the wait with the longer text. Fewer than three characters never searches.
        if (isEditing.value && address.value.length >= 3) {
            // Address text written by the camera lookup also changes the key, but isEditing is
            // false then, so no search starts.
            delay(600)
            model.searchAddressSuggestions(address.value)
        }
    }
    LaunchedEffect(Unit) {
        // The first emission is skipped so old suggestions do not show on opening; later results
        // apply only while the user is editing.
        model.addressSuggestions.drop(1).collect { if (isEditing.value) suggestions.value = it }
    }
    LaunchedEffect(Unit) {
        model.isSearchingSuggestions.collect { isSearchingSuggestions.value = it }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E2A42),
        titleContentColor = Color.White,
        textContentColor = Color(0xFFB0BEC5),
        title = { Text(service.name, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The pin is drawn over the map's centre, the point whose address the camera-stop
                // lookup reads.
                Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
                    GoogleMap(
                        modifier = Modifier.fillMaxSize(),
                        cameraPositionState = cam,
                        uiSettings = MapUiSettings(zoomControlsEnabled = false),
                        onMapLoaded = { mapLoaded.value = true }
                    )
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = "Punto del servicio",
                        tint = AmberPrimary,
                        modifier = Modifier.size(36.dp).align(Alignment.Center)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Any keystroke sets isEditing, which turns on suggestion searches and stops
                // camera stops from overwriting the text.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = {
                        address.value = it
                        isEditing.value = true
                    },
                    label = { Text("Dirección", fontSize = 12.sp) },
                    leadingIcon = { RequestServiceLocationIcon(isGeocoding) },
                    trailingIcon = {
                        RequestServiceSearchButton(scope, model, cam, isSearchingSuggestions, isEditing, address)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogFieldColors()
                )
                // The suggestions list gets the same camera, address and isEditing holders, so
                // picking a suggestion can move the map and update the field.
                RequestServiceDialogContent(suggestions, scope, model, cam, address, isEditing)()
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = { Text("Describe el problema", fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = dialogFieldColors()
                )
                // A server Error stays under the fields until the state changes; Loading shows a
                // small spinner, and Success or Idle shows nothing.
                when (val state = createState.value) {
                    is UiState.Error -> Text(state.message, color = Color.Red, fontSize = 12.sp)
                    is UiState.Loading -> {
                        Spacer(modifier = Modifier.height(8.dp))
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = AmberPrimary)
                    }
                    else -> {}
                }
            }
        },
        confirmButton = {
            RequestServiceConfirmButton(cam, onConfirm, service, description, address)
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar", color = Color.White) }
        }
    )
}

/**
 * Both text fields in the dialog use this palette, so the address and description fields look the
 * same.
 */
@Composable
private fun dialogFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = AmberPrimary,
    unfocusedBorderColor = Color(0xFF2D3449),
    focusedLabelColor = AmberPrimary,
    unfocusedLabelColor = Color(0xFFB0BEC5)
)
