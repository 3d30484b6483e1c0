/*
 * Shows the active service request as a full-screen map with overlays. Every piece of state comes
 * from the caller as State or MutableState holders, so this class reads and writes values it does
 * not own, and each write recomposes the screen. Camera stops trigger reverse geocoding of the map
 * center while the request is still open. A change to the request moves the camera to its
 * coordinates. On top of the map sit a status pill, contact buttons for an assigned provider, a
 * loading spinner or empty card, and a bottom panel whose address field can be edited only while
 * status is "open". The cancel, rating and recurring-setup dialogs are driven by their own flags
 * and report results through the view model.
 */
package com.garteren.onroad.ui.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import com.garteren.onroad.data.models.RecurringSetupRequest
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.launch

// Helper for the content of ActiveRequestScreen
@OptIn(ExperimentalPermissionsApi::class)
internal class ActiveRequestScreenBody(
    private val viewModel: DashboardViewModel,
    private val onGoHome: () -> Unit,
    private val activeRequest: State<ServiceRequest?>,
    private val status: String,
    private val isManualSyncInProgress: State<Boolean>,
    private val locationPermissionState: PermissionState,
    private val isEditing: MutableState<Boolean>,
    private val suppressAutoGeocode: MutableState<Boolean>,
    private val addressText: MutableState<String>,
    private val locationData: State<DashboardViewModel.LocationData?>,
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val uiState: State<com.garteren.onroad.utils.UiState<ServiceRequest?>>,
    private val isSearchingSuggestions: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val suggestions: MutableState<List<String>>,
    private val onNavigateToProfile: (Int) -> Unit,
    private val cancelServiceState: State<com.garteren.onroad.utils.UiState<ServiceRequest?>>,
    private val showCancelDialog: MutableState<Boolean>,
    private val showRatingDialog: MutableState<Boolean>,
    private val ratingState: State<com.garteren.onroad.utils.UiState<ServiceRequest>>,
    private val showRecurringDialog: MutableState<Boolean>,
    private val shouldGoHome: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, the caller renders this class like a composable, as
     * body(paddingValues); every holder is read through .value during composition, so any change
     * to them recomposes this tree.
     */
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    operator fun invoke(paddingValues: androidx.compose.foundation.layout.PaddingValues) {
        // Children of this Box are drawn in order, so the map is the bottom layer and every later
        // overlay draws over it; the three dialogs sit outside the Box and do not take its
        // padding.
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Map Implementation
            val mapState = rememberCameraPositionState {
                // This is only the starting view; rememberCameraPositionState runs the initializer
                // on first composition and keeps the state afterwards, and zoom 15 is the level
                // every camera move below returns to.
                position = CameraPosition.fromLatLngZoom(LatLng(14.6349, -90.5069), 15f)
            }

            // Reverse-geocode the map center when the camera stops moving
            val isMoving = mapState.isMoving
            // This effect is keyed on isMoving, so it restarts on every start and every stop of
            // the camera and the branches are tried top to bottom; while moving, only the second
            // test can match, so no geocoding ever happens mid-gesture; e.g. status "open", no
            // suppress flag, user drags then lifts: the fourth branch runs.
            LaunchedEffect(isMoving) {
                // For the four assigned statuses, a camera stop never changes the address; panning
                // to look at the provider must not rewrite where the service was requested.
                if (!isMoving && (status == "in_progress" || status == "arrived" || status == "en_route" || status == "accepted")) {
                    // Always ignore center updates during active service
                } else if (mapState.cameraMoveStartedReason == com.google.maps.android.compose.CameraMoveStartedReason.NO_MOVEMENT_YET) {
                    // No camera stop yet: the first run sees the fixed starting view, not a place.
                } else if (!isMoving && suppressAutoGeocode.value) {
                    // A picked or confirmed address is kept: this one camera stop is not geocoded.
                    suppressAutoGeocode.value = false
                } else if (!isMoving) {
                    // target is the coordinate under the center of the screen, which is where the
                    // user has panned to, not the device location.
                    val center = mapState.position.target
                    // Logs the status and the current text so camera stops can be matched to
                    // address changes in logcat.
                    Log.d(
                        "ACTIVE_MAP",
                        "Lifecycle: Map stopped moving. Status=$status, Address=${addressText.value}"
                    )
                    // Id -1 marks a request that is still being sent, the same case that shows
                    // "Sincronizando..." in the pill; a null request compares as not equal to -1,
                    // so geocoding still runs when there is no request at all.
                    if (activeRequest.value?.id != -1) {
                        viewModel.debouncedReverseGeocode(center.latitude, center.longitude, true)
                    }
                }
            }

            // Auto-center on the request coordinates unless a manual sync is running
            LaunchedEffect(activeRequest.value) {
                // The request exposes its coordinates as nullable doubles; centering needs both of
                // them.
                val latParam = activeRequest.value?.latDouble
                val lngParam = activeRequest.value?.lngDouble
                // Keyed on the request value, so this re-runs whenever a different request object
                // is emitted; assigning position jumps without animation, and a manual sync in
                // progress blocks the jump so the camera is not pulled away.
                if (latParam != null && lngParam != null && !isManualSyncInProgress.value) {
                    Log.d(
                        "ACTIVE_MAP",
                        "Lifecycle: Auto-centering on Request Param: $latParam, $lngParam"
                    )
                    mapState.position =
                        CameraPosition.fromLatLngZoom(LatLng(latParam, lngParam), 15f)
                }
            }
            // Location dot and my-location button follow the permission status on each
            // recomposition, so granting permission later turns them on without rebuilding the
            // screen.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = mapState,
                properties = MapProperties(isMyLocationEnabled = locationPermissionState.status.isGranted),
                uiSettings = MapUiSettings(
                    myLocationButtonEnabled = locationPermissionState.status.isGranted,
                    zoomControlsEnabled = false
                )
            ) {
                // Request Location (RED) - Show "You" for our service
                activeRequest.value?.let { req ->
                    val lat = req.latDouble
                    // The red marker is drawn only when both coordinates parse to non-null
                    // doubles.
                    val lng = req.lngDouble
                    if (lat != null && lng != null) {
                        // Logged on every recomposition of the map content, not only when the
                        // marker moves.
                        Log.d(
                            "ACTIVE_MAP",
                            "Rendering Marker [YOU] - Lat: $lat, Lng: $lng, Status: ${req.status}"
                        )
                        // rememberMarkerState keeps a saved state per key and uses position only
                        // when it first creates one, so the coordinates are built into the key;
                        // new coordinates give a new key and therefore a marker at the new point.
                        val markerState = rememberMarkerState(
                            key = "marker_${lat}_${lng}",
                            position = LatLng(lat, lng)
                        )
                        // Comparing with false hides the marker both while isSimulation is true
                        // and while locationData is still null, since a null safe call never
                        // equals false.
                        if (locationData.value?.isSimulation == false) {
                            // The placeholder request with id -1 gets the sending title; any real
                            // id gets the request title.
                            val markerTitle =
                                if (req.id == -1) "Enviando Solicitud..." else "Tu (Solicitud)"
                            // Anchor (0.5, 0.5) puts the icon's center on the coordinate instead
                            // of its bottom tip.
                            Marker(
                                state = markerState,
                                title = markerTitle,
                                icon = BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_RED
                                ),
                                anchor = Offset(0.5f, 0.5f)
                            )
                        }
                    }
                }

                // Provider Location (BLUE) - Show "Proveedor" for them
                activeRequest.value?.provider?.let { provider ->
                    // Only show technical marker if the service is actually active
                    val reqStatus = activeRequest.value?.status
                    // Here the request's own status field is checked, while the pill color and the
                    // center button below use the status parameter; e.g. "open" or "completed"
                    // hide the blue marker.
                    if (reqStatus == "accepted" || reqStatus == "en_route" || reqStatus == "arrived" || reqStatus == "in_progress") {
                        // The nested lets skip the marker if either provider coordinate is null.
                        provider.lat?.let { pLat ->
                            provider.lng?.let { pLng ->
                                val pState = rememberMarkerState(
                                    key = "provider_${pLat}_${pLng}",
                                    position = LatLng(pLat, pLng)
                                )
                                // substringBefore(' ') keeps the first word of the name; a name
                                // with no space is used whole.
                                Marker(
                                    state = pState,
                                    title = "Proveedor: ${provider.name.substringBefore(' ')}",
                                    snippet = "Llegada estimada: Pronto",
                                    icon = BitmapDescriptorFactory.defaultMarker(
                                        BitmapDescriptorFactory.HUE_BLUE
                                    ),
                                    anchor = androidx.compose.ui.geometry.Offset(0.5f, 0.5f)
                                )
                            }
                        }
                    }
                }
            }

            // Status Floating Pill
            Box(
                modifier = Modifier.padding(top = 16.dp).align(Alignment.TopCenter)
                    .background(Color(0xFF222A3D).copy(alpha = 0.95f), RoundedCornerShape(16.dp)) // Dark with transparency
                    .padding(horizontal = 16.dp, vertical = 12.dp).widthIn(max = 300.dp)
            ) {
                // Centers the spinner, icon, badge and description in the pill.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only the id -1 placeholder shows the small spinner and syncing text above
                    // the rest of the pill.
                    if (activeRequest.value?.id == -1) {
                        // The spinner is kept small so it fits in the pill with a thin stroke.
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = AmberPrimary,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            "Sincronizando...",
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                    }

                    // Service category icon
                    activeRequest.value?.serviceCategoryId?.let { catId ->
                        val catIcon = when (catId) {
                            // Each category id maps to its own emoji; any id without a case,
                            // including 0 or a negative value, falls to the generic tool icon, and
                            // the order of the cases does not matter because they are all distinct
                            // constants.
                            1 -> "🛞"
                            3 -> "⛽"
                            6 -> "🚗"
                            2 -> "⚡"
                            5 -> "🔑"
                            7 -> "📦"
                            8 -> "🚛"
                            9 -> "💻"
                            10 -> "🌱"
                            4 -> "🏗️"
                            else -> "🛠️"
                        }
                        // The icon is drawn only when serviceCategoryId is non-null, so a request
                        // without a category shows no icon line.
                        Text(
                            text = catIcon,
                            fontSize = 28.sp
                        )
                    }

                    // Status badge
                    val statusColor = when(status) {
                        "open" -> AmberPrimary
                        "accepted" -> Color(0xFF4CAF50)
                        "en_route" -> Color(0xFF4CAF50)
                        "arrived" -> Color(0xFF4CAF50)
                        "in_progress" -> Color(0xFF4CAF50)
                        "completed" -> Color.Gray
                        "cancelled" -> Color.Red
                        else -> AmberPrimary
                    }

                    // The badge fill is the status color at 10% alpha and the border is the same
                    // color at 50%; e.g. status "arrived" gives green, and an unknown status falls
                    // back to amber like "open".
                    Surface(
                        color = statusColor.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, statusColor.copy(alpha = 0.5f))
                    ) {
                        // The label comes from the request's status, while the color comes from
                        // the status parameter; an unlisted value is shown uppercased, e.g.
                        // "pending" becomes "PENDING", and a null status shows an empty label.
                        Text(
                            text = when(activeRequest.value?.status) {
                                "open" -> "BUSCANDO PROVEEDOR"
                                "accepted" -> "ASIGNADO"
                                "en_route" -> "EN CAMINO"
                                "arrived" -> "LLEGÓ"
                                "in_progress" -> "EN SERVICIO"
                                "completed" -> "COMPLETADO"
                                "cancelled" -> "CANCELADO"
                                else -> activeRequest.value?.status?.uppercase() ?: ""
                            },
                            color = statusColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            letterSpacing = 1.sp
                        )
                    }
                    // Separates the badge from the one-line description, which shows "..." when
                    // the request has none.
                    Spacer(modifier = Modifier.height(4.dp))
                    // Description (Short)
                    Text(
                        text = activeRequest.value?.description ?: "...",
                        color = Color.White,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }

            // Communication Buttons (Right Side)
            if (activeRequest.value?.providerId != null) {
                // Contact buttons appear once a providerId is set; the 72dp top padding places
                // them below the status pill in the top-right corner.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // WhatsApp
                    FloatingActionButton(
                        onClick = {
                            activeRequest.value?.provider?.phone?.let {
                                // The phone string goes into the link unchanged, so any formatting
                                // stored with it ends up in the URL; a null phone makes the click
                                // do nothing.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$it"))
                                // The system resolves the https link to whatever app handles it,
                                // with a browser as the usual fallback.
                                context.startActivity(intent)
                            }
                        },
                        modifier = Modifier.size(48.dp),
                        shape = CircleShape,
                        containerColor = Color(0xFF25D366)
                    ) {
                        // The icon gets a content description so the round button has a label for
                        // accessibility.
                        Icon(
                            imageVector = Icons.Default.Chat,
                            contentDescription = "WhatsApp",
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // Call
                    FloatingActionButton(
                        onClick = {
                            activeRequest.value?.provider?.phone?.let {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // never places the call, so it needs no call permission.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))
                                context.startActivity(intent)
                            }
                        },
                        modifier = Modifier.size(48.dp),
                        shape = CircleShape,
                        containerColor = AmberPrimary
                    ) {
                        // The icon gets the same size as the one in the chat button.
                        Icon(
                            imageVector = Icons.Default.Call,
                            contentDescription = "Llamar",
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    // Center On Provider
                    val provider = activeRequest.value?.provider
                    // These are read at composition and captured by the click lambda below, so the
                    // button animates to the coordinates shown at the last recomposition.
                    val pLat = provider?.lat
                    val pLng = provider?.lng
                    // Both provider coordinates must be non-null for the center button to appear.
                    val hasValidProviderLoc = pLat != null && pLng != null
                    // Uses the status parameter, unlike the blue marker, which checks the
                    // request's own status.
                    val isServiceActive = listOf("accepted", "en_route", "arrived", "in_progress").contains(status)
                    
                    // This check is what makes the non-null assertions in the click handler hold,
                    // since pLat and pLng are local vals that cannot change after it passes.
                    if (isServiceActive && hasValidProviderLoc) {
                        FloatingActionButton(
                            onClick = {
                                scope.launch {
                                    // Animation runs for 1000 ms in the caller's coroutine scope,
                                    // so the click returns at once.
                                    mapState.animate(
                                        com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                                            LatLng(pLat!!, pLng!!),
                                            15f
                                        ),
                                        1000
                                    )
                                }
                            },
                            modifier = Modifier.size(48.dp),
                            shape = CircleShape,
                            containerColor = Color.White
                        ) {
                            // The button sits last in the column, below the chat and call buttons.
                            Icon(Icons.Default.MyLocation, contentDescription = "Centrar Proveedor", modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }

            // While a manual sync runs, neither the spinner nor the empty card is drawn, so stale
            // loading or empty views do not flash.
            if (!isManualSyncInProgress.value) {
                // Loading draws a large spinner 100dp above the bottom edge, clear of the bottom
                // panel.
                if (uiState.value is UiState.Loading) {
                    // Logs each recomposition in which the spinner is drawn.
                    Log.d("ACTIVE_DEBUG", "uiState is Loading - Showing spinner")
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(bottom = 100.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = AmberPrimary,
                            modifier = Modifier.size(48.dp),
                            strokeWidth = 4.dp
                        )
                    }
                } else if (uiState.value is UiState.Success && activeRequest.value == null) {
                    // The empty card needs a successful load with no request; an Error state shows
                    // neither spinner nor card.
                    Log.d(
                        "ACTIVE_DEBUG",
                        "activeRequest is NULL (or status empty) - Showing empty state"
                    )
                    // The doubled padding gives 16dp on all sides plus 8dp more at the bottom.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(16.dp)
                            .padding(bottom = 8.dp)
                    ) {
                        // The card colors match the details card below, so both states look alike.
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                            shape = RoundedCornerShape(24.dp),
                            border = BorderStroke(
                                1.dp,
                                Color(0xFF2D3449)
                            )
                        ) {
                            // The empty content receives onGoHome, so leaving the screen is
                            // handled by the caller.
                            ActiveRequestEmptyCardContent(onGoHome = onGoHome)
                        }
                    }
                }
            }
            
            // Floating Details Card (if active)
            if (status.isNotEmpty()) {
                // The bottom panel depends only on a non-empty status, not on uiState, so it can
                // be drawn at the same time as the loading spinner.
                Log.d(
                    "ACTIVE_DEBUG",
                    "activeRequest is NOT NULL - Showing active request UI"
                )
                // The column is pinned to the bottom, so the address row sits above the details
                // card.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Address Selector (Interactive if Open, Static if Active)
                    if (status == "open") {
                        // While status is "open" the address can be typed, searched and confirmed
                        // against the map center.
                        Column {
                            // Read once per composition, so the field always shows the holder's
                            // latest text.
                            val currentAddress = addressText.value
                            // Typing marks the field as being edited, which turns the edit icon
                            // into the confirm check.
                            androidx.compose.material3.OutlinedTextField(
                                value = currentAddress,
                                onValueChange = { 
                                    addressText.value = it
                                    isEditing.value = true 
                                },
                                readOnly = false,
                                textStyle = LocalTextStyle.current.copy(
                                    color = Color.White,
                                    fontSize = 13.sp
                                ),
                                label = { 
                                    androidx.compose.material3.Text(
                                        "Tu dirección o POI", 
                                        fontSize = 12.sp
                                    ) 
                                },
                                leadingIcon = {
                                    Icon(Icons.Default.LocationOn, contentDescription = null, tint = AmberPrimary)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = AmberPrimary,
                                    unfocusedBorderColor = Color(0xFF2D3449),
                                    focusedContainerColor = Color(0xFF1E2A42),
                                    unfocusedContainerColor = Color(0xFF1E2A42)
                                ),
                                trailingIcon = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Zoom reset
                                        IconButton(onClick = {
                                            scope.launch {
                                                // Only the zoom is reset to 15 over 500 ms; the
                                                // center stays where it is.
                                                mapState.animate(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15f), 500)
                                            }
                                        }) {
                                            Icon(androidx.compose.material.icons.Icons.Default.LocationOn, contentDescription = "Map", tint = AmberPrimary)
                                        }
                                        // Confirm edit
                                        IconButton(onClick = {
                                            if (isEditing.value) {
                                                // The flag is set before geocoding so the next
                                                // camera stop does not overwrite the address that
                                                // this confirm resolves.
                                                suppressAutoGeocode.value = true
                                                val center = mapState.position.target
                                                // Uses the non-debounced reverseGeocode on the
                                                // current center, so confirming resolves right away
                                                // instead of waiting like a camera stop.
                                                viewModel.reverseGeocode(center.latitude, center.longitude)
                                                // Leaving edit mode brings the edit icon back and
                                                // turns off the suggestion search flag.
                                                isEditing.value = false
                                                // Clears the suggestion search flag along with edit
                                                // mode.
                                                isSearchingSuggestions.value = false
                                            }
                                        }) {
                                            // Shows a green check while editing and a white pencil
                                            // otherwise; the button only acts while editing.
                                            Icon(if (isEditing.value) androidx.compose.material.icons.Icons.Default.Check else androidx.compose.material.icons.Icons.Default.Edit, contentDescription = "Edit", tint = if (isEditing.value) Color.Green else Color.White)
                                        }
                                        // Search/Autocomplete toggle
                                        IconButton(onClick = { 
                                            if (addressText.value.length < 3) {
                                                // Fewer than three characters only shows a snackbar;
                                                // e.g. "ab" warns, "abc" searches.
                                                scope.launch {
                                                    // showSnackbar suspends until the message is
                                                    // dismissed, so it is launched in the scope rather
                                                    // than called from the click.
                                                    snackbarHostState.showSnackbar("Ingrese más caracteres para buscar...")
                                                }
                                            } else {
                                                // Passes the full current text to the view model's
                                                // search.
                                                viewModel.searchAddressSuggestions(addressText.value)
                                            }
                                        }) {
                                            // Search has no enabled state; the length check in the
                                            // click does the gating.
                                            Icon(androidx.compose.material.icons.Icons.Default.Search, contentDescription = "Search", tint = Color.White)
                                        }
                                    }
                                }
                            )
                            
                            // Autocomplete Suggestions overlay
                            if (suggestions.value.isNotEmpty()) {
                                // The overlay exists only while the list is non-empty, so clearing
                                // the list is what closes it.
                                androidx.compose.material3.Surface(
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                    shape = RoundedCornerShape(8.dp),
                                    color = Color(0xFF1E2A42),
                                    border = BorderStroke(1.dp, Color(0xFF2D3449))
                                ) {
                                    // Rows are stacked one per suggestion, in list order.
                                    Column {
                                        // Each row is clickable across its full width.
                                        suggestions.value.forEach { suggestion ->
                                            androidx.compose.material3.Text(
                                                text = suggestion,
                                                modifier = Modifier.fillMaxWidth().clickable {
                                                    // Picking a suggestion sets the text directly and
                                                    // suppresses auto-geocoding, so the chosen string is
                                                    // kept. The list is then cleared, which hides this
                                                    // overlay; the camera moves there and the request
                                                    // saves it.
                                                    addressText.value = suggestion
                                                    // Setting the flag before the camera animation means
                                                    // the stop that ends it is the one skipped; if
                                                    // geocoding returns null, the camera does not move
                                                    // and the flag stays set for the next stop.
                                                    suppressAutoGeocode.value = true
                                                    isEditing.value = false
                                                    // The list is cleared right away, before the
                                                    // coroutine finishes geocoding.
                                                    suggestions.value = emptyList()
                                                    scope.launch {
                                                        // A null result leaves the location unsaved and the
                                                        // camera still; otherwise the pair is split into lat
                                                        // and lng.
                                                        viewModel.geocodeAddress(suggestion)?.let { (lat, lng) ->
                                                            viewModel.saveServiceLocation(suggestion, lat, lng)
                                                            // Saving happens before the animation starts.
                                                            mapState.animate(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))
                                                        }
                                                    }
                                                }.padding(16.dp),
                                                color = Color.White,
                                                fontSize = 12.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-interactive address (Active state)
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    Color(0xFF1E2A42),
                                    RoundedCornerShape(14.dp)
                                )
                                .padding(
                                    horizontal = 14.dp,
                                    vertical = 12.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Once the request is assigned or past that, the address is only
                            // displayed and cannot be changed.
                            Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.LocationOn,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = AmberPrimary
                            )
                            // Fixed gap between the pin icon and the text.
                            Spacer(modifier = Modifier.width(10.dp))
                            // Caption and address are left-aligned next to the pin.
                            Column(horizontalAlignment = Alignment.Start) {
                                // The caption is small gray text above the address.
                                Text(
                                    "Dirección del servicio",
                                    fontSize = 10.sp,
                                    color = Color(0xFFB0BEC5)
                                )
                                // Long addresses are cut off after two lines.
                                Text(
                                    text = addressText.value,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2
                                )
                            }
                        }
                    }

                    // Fixed gap between the address row and the details card.
                    Spacer(modifier = Modifier.height(8.dp))

                    // The card is capped at 350dp high so it leaves part of the map visible.
                    Card(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 350.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
                        shape = RoundedCornerShape(24.dp),
                        border = BorderStroke(1.dp, Color(0xFF2D3449))
                    ) {
                        // The card receives the same showCancelDialog holder that drives the
                        // cancel dialog below, along with the cancel state and the profile
                        // navigation callback.
                        ActiveRequestDetailsCard(
                            context = context,
                            status = status,
                            activeRequest = activeRequest,
                            onNavigateToProfile = onNavigateToProfile,
                            viewModel = viewModel,
                            cancelServiceState = cancelServiceState,
                            showCancelDialog = showCancelDialog
                        )
                    }
                }
            }
        }

        // --- CANCEL CONFIRMATION DIALOG ---
        if (showCancelDialog.value) {
            // Tapping outside clears the flag; the confirm and dismiss buttons get the same flag,
            // so whichever closes the dialog writes to one shared value.
            AlertDialog(
                onDismissRequest = { showCancelDialog.value = false },
                confirmButton = {
                    ActiveRequestCancelConfirm(
                        viewModel = viewModel,
                        showCancelDialog = showCancelDialog
                    )
                },
                dismissButton = {
                    ActiveRequestCancelDismiss(showCancelDialog = showCancelDialog)
                },
                title = {
                    Text(
                        "¿Cancelar Servicio?",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Text(
                        "Si cancelas ahora, el mecánico ya no recibirá tu solicitud y podrías ser cobrado por la visita si ya se encuentra en camino.",
                        color = Color(0xFFB0BEC5)
                    )
                },
                containerColor = Color(0xFF1E2A42),
                titleContentColor = Color.White,
                textContentColor = Color(0xFFB0BEC5)
            )
        }

        // --- RATING DIALOG ---
        if (showRatingDialog.value) {
            // Provider is read from the current request and may be null once that request has been
            // cleared.
            val provider = activeRequest.value?.provider
            // Submitting is true while the rating call is Loading; submit does not close the
            // dialog here.
            val isSubmitting = ratingState.value is UiState.Loading
            // Dismissing hides the dialog first, then calls markRatingShown and onRatingDismissed,
            // in that order.
            RatingDialog(
                provider = provider,
                isSubmitting = isSubmitting,
                onDismiss = { 
                    showRatingDialog.value = false 
                    viewModel.markRatingShown()
                    viewModel.onRatingDismissed()
                },
                onSubmit = { rating, comment ->
                    viewModel.submitRating(rating, comment)
                }
            )
        }
        
        // --- RECURRING SERVICE SETUP DIALOG ---
        if (showRecurringDialog.value) {
            // collectAsState inside this if subscribes only while the dialog is shown and stops
            // collecting when it leaves composition.
            val recurringState = viewModel.recurringSetupState.collectAsState()
            // Loading of the recurring setup drives the dialog's busy state; dismissing sets
            // shouldGoHome, clears the active request and then calls onGoHome, in that order.
            val isSettingUpRecurring = recurringState.value is UiState.Loading
            
            // Provider and setup fields come from the active request or, once it is cleared, from
            // lastFinishedRequest; missing values become category 0, a null provider id, an empty
            // address and 0.0 coordinates.
            RecurringSetupDialog(
                provider = (activeRequest.value ?: viewModel.lastFinishedRequest.value)?.provider,
                isLoading = isSettingUpRecurring,
                onDismiss = { 
                    showRecurringDialog.value = false 
                    shouldGoHome.value = true
                    viewModel.clearActiveRequest()
                    onGoHome()
                },
                onSetup = { frequency, waitTimeHours, nextServiceDate ->
                    // The rated request has been cleared by now; its kept copy is read instead.
                    val finished = activeRequest.value ?: viewModel.lastFinishedRequest.value
                    val categoryId = finished?.serviceCategoryId ?: 0
                    val providerId = finished?.provider?.id
                    val address = finished?.address ?: ""
                    val lat = finished?.latDouble ?: 0.0
                    val lng = finished?.lngDouble ?: 0.0
                    
                    viewModel.setupRecurringService(
                        RecurringSetupRequest(
                            categoryId,
                            providerId,
                            address,
                            lat,
                            lng,
                            frequency,
                            waitTimeHours,
                            nextServiceDate
                        )
                    )
                }
            )
        }
    }
}
