/*
 * Builds the profile screen from a set of cards: a summary, editable personal data, provider-only
 * cards for service radius, offered services and service location, and an identity document
 * upload. ProfileScreen collects the view model's profile, country, update and upload flows. It
 * reports update and upload results in a snackbar and reloads the profile after a successful
 * upload. Each card keeps unsent edits in remembered local state and passes them to a view model
 * call such as updateProfile, updateLocation or uploadVerification. The location card links the
 * map camera, the address field and the locationHelper lookups, and the internal functions at the
 * end read and write that card's state objects.
 */
package com.garteren.onroad.ui.shared

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.User
import com.garteren.onroad.navigation.backOrHome
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.ImageUtils
import com.garteren.onroad.utils.UiState
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The background shared by every card on this screen and by the top bar.
 */
private val CardColor = Color(0xFF131B2E)
private val Accent = AmberPrimary

/**
 * One colour set shared by every text field in the cards, so focused and unfocused fields look the
 * same on each card.
 */
@Composable
private fun profileFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Accent,
    unfocusedBorderColor = Color(0xFF2D3449),
    focusedLabelColor = Accent,
    unfocusedLabelColor = Color.Gray
)

/**
 * Wraps any card body under a bold title, with the same shape, colour and spacing for every
 * section.
 */
@Composable
private fun ProfileCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardColor)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(12.dp))
            content()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    navController: NavHostController,
    viewModel: ProfileViewModel = hiltViewModel()
) {
    // Four separate flows are collected: the profile, the country list, profile update results and
    // upload results. Each one recomposes only the parts that read it.
    val uiState = viewModel.uiState.collectAsState()
    val countriesState = viewModel.countriesState.collectAsState()
    val updateState = viewModel.updateState.collectAsState()
    val uploadState = viewModel.uploadState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // user is null while the profile is loading or has failed. The effects below read it through
    // safe calls.
    val user = (uiState.value as? UiState.Success)?.data

    // The callback reads viewModel.uiState at the moment the picker returns, not the user value
    // captured during composition. A cancelled pick (null uri), or a profile that is no longer
    // Success, uploads nothing.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val current = (viewModel.uiState.value as? UiState.Success)?.data
        if (uri != null && current != null) viewModel.uploadPhoto(current.id, uriToPart(context, uri, "photo"))
    }

    // Keyed on the role, so it runs again when the role changes. This includes the first time the
    // role becomes known after the profile loads. Only providers load their offered services.
    LaunchedEffect(user?.role) {
        if (user?.role == "provider") viewModel.loadProviderServices()
    }
    // LaunchedEffect restarts only when the key changes by equality, so a new value equal to the
    // previous one shows no second snackbar. showSnackbar suspends until the snackbar is
    // dismissed, and a new state cancels it.
    LaunchedEffect(updateState.value) {
        when (val state = updateState.value) {
            is UiState.Success -> snackbarHostState.showSnackbar("Perfil actualizado")
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }
    // After the documents are sent the profile is read again, so the card shows the new state.
    LaunchedEffect(uploadState.value) {
        when (val state = uploadState.value) {
            is UiState.Success -> {
                // The reload is started before the snackbar suspends, so the profile refresh does
                // not wait for the message to be dismissed.
                viewModel.loadProfile()
                snackbarHostState.showSnackbar("Documentos enviados para verificación")
            }
            is UiState.Error -> snackbarHostState.showSnackbar(state.message)
            else -> {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi Perfil", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.backOrHome() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = CardColor,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        bottomBar = { OnRoadBottomNav("profile") { navController.navigate(it) } },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFF0B1326)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Unlike the history screen, any state other than Success or Error, Loading included,
            // shows the spinner.
            when (val state = uiState.value) {
                is UiState.Success -> {
                    val profile = state.data
                    // Each section is its own lazy item. The three provider sections are added
                    // only when profile.role is exactly "provider", and the verification section
                    // always comes last.
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                        item { ProfileSummaryCardItem(profile, avatarLauncher)(this) }
                        item { PersonalInfoCardItem(profile, viewModel, countriesState)(this) }
                        if (profile.role == "provider") {
                            item { ProviderConfigCardItem(profile, viewModel)(this) }
                            item { ProviderOfferedServicesCardItem(viewModel)(this) }
                            item { ServiceLocationCardItem(profile, viewModel)(this) }
                        }
                        item { IdentityVerificationCardItem(profile, viewModel)(this) }
                    }
                }
                is UiState.Error -> {
                    Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, color = Color.Red, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                        Button(
                            onClick = { viewModel.loadProfile() },
                            colors = ButtonDefaults.buttonColors(containerColor = Accent)
                        ) { Text("Reintentar", fontWeight = FontWeight.Bold, color = Color.Black) }
                    }
                }
                else -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Accent)
            }
        }
    }
}

/**
 * A read-only summary. The only action is the change-photo button, which just calls
 * onChangeAvatarClick.
 */
@Composable
fun ProfileSummaryCard(user: User, onChangeAvatarClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardColor)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = ImageUtils.formatImageUrl(user.avatar),
                contentDescription = "Foto de perfil",
                modifier = Modifier.size(96.dp).clip(CircleShape).background(Color(0xFF2D3449))
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(onClick = onChangeAvatarClick) { Text("Cambiar foto", color = Accent) }
            Spacer(modifier = Modifier.height(8.dp))
            Text(user.name, color = Color.White, fontWeight = FontWeight.Black, fontSize = 20.sp)
            Text(user.email, color = Color.Gray, fontSize = 13.sp)
            // Only the exact role "provider" shows Proveedor. Every other role value is labelled
            // Cliente.
            Text(if (user.role == "provider") "Proveedor" else "Cliente", color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A missing rating shows "0.0". A value of 4.26 shows "4.3".
                    Text("%.1f".format(user.averageRating ?: 0.0), color = Color.White, fontWeight = FontWeight.Bold)
                    Text("${user.totalReviews ?: 0} reseñas", color = Color.Gray, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The elvis operator applies after the if, so whichever count the role selects
                    // is replaced by 0 when null. Providers see totalJobs, and everyone else sees
                    // requestsCount.
                    Text("${(if (user.role == "provider") user.totalJobs else user.requestsCount) ?: 0}", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(if (user.role == "provider") "servicios" else "solicitudes", color = Color.Gray, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The checkmark colour looks only at isVerified. IdentityVerificationCard also
                    // reads verificationStatus, so the two cards can show different verification
                    // states.
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = if (user.isVerified) Color(0xFF10B981) else Color.Gray
                    )
                    Text(if (user.isVerified) "Verificado" else "No verificado", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
fun PersonalInfoCard(user: User, countries: List<Country>, viewModel: ProfileViewModel) {
    // name and phone are remembered with user as the key. When a User that is not equal to the
    // previous one arrives, any unsaved edits are replaced by the server values.
    val name = remember(user) { mutableStateOf(user.name) }
    val phone = remember(user) { mutableStateOf(user.phone ?: "") }
    val selectedCountry = viewModel.selectedCountry.collectAsState()
    val menuOpen = remember { mutableStateOf(false) }
    // A country picked in the view model takes priority over the saved one. When both are null,
    // the button shows "Seleccionar" and the save sends a null country id.
    val country = selectedCountry.value ?: user.country

    ProfileCard("Información Personal") {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Nombre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = profileFieldColors()
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            label = { Text("Teléfono") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
            colors = profileFieldColors()
        )
        Spacer(modifier = Modifier.height(8.dp))
        Box {
            OutlinedButton(onClick = { menuOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("País: ${country?.name ?: "Seleccionar"}", color = Color.White, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = Color.White)
            }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Picking a country only calls selectCountry and closes the menu. The button text
                // updates through the selectedCountry flow, not through local state.
                countries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name) },
                        onClick = {
                            viewModel.selectCountry(option)
                            menuOpen.value = false
                        }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The save sends the current field text as it is, so a cleared phone is sent as an empty
        // string. The button is disabled while the name is blank, including when it holds only
        // spaces.
        Button(
            onClick = { viewModel.updateProfile(user.id, name.value, phone.value, country?.id) },
            enabled = name.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent)
        ) { Text("Guardar Cambios", color = Color(0xFF472A00), fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun ProviderConfigCard(user: User, viewModel: ProfileViewModel) {
    // The radius is kept as text so that the field can be empty. It starts empty when the user has
    // no serviceRadius.
    val radius = remember(user) { mutableStateOf(user.serviceRadius?.toString() ?: "") }
    ProfileCard("Configuración de Proveedor") {
        OutlinedTextField(
            value = radius.value,
            onValueChange = { if (it.all { c -> c.isDigit() }) radius.value = it },
            label = { Text("Radio de servicio (km)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            colors = profileFieldColors()
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The save sends the stored name, phone and country from user, not the unsaved edits in
        // the personal card. toIntOrNull turns text too large for an Int, such as eleven nines,
        // into null.
        Button(
            onClick = { viewModel.updateProfile(user.id, user.name, user.phone ?: "", user.country?.id, radius.value.toIntOrNull()) },
            enabled = radius.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent)
        ) { Text("Guardar Radio", color = Color(0xFF472A00), fontWeight = FontWeight.Bold) }
    }
}

/**
 * Lists every configurable service, each with its own switch and price field. These edits stay
 * local to the row until the row's ServiceManagementItemButton acts on them.
 */
@Composable
fun ProviderOfferedServicesCard(viewModel: ProfileViewModel) {
    val servicesState = viewModel.providerServices.collectAsState()
    ProfileCard("Servicios que Ofreces") {
        when (val state = servicesState.value) {
            is UiState.Success -> {
                val symbol = state.data.currencySymbol
                state.data.services.forEach { config ->
                    val isEnabled = remember(config) { mutableStateOf(config.isEnabled) }
                    val price = remember(config) { mutableStateOf(config.customPrice?.toString() ?: "") }
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            checked = isEnabled.value,
                            onCheckedChange = { isEnabled.value = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = Accent)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(config.name, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = price.value,
                            onValueChange = { if (it.all { c -> c.isDigit() || c == '.' }) price.value = it },
                            label = { Text("Precio ($symbol)") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.width(110.dp),
                            colors = profileFieldColors()
                        )
                        // The row passes its own isEnabled and price state objects to the button,
                        // so the button reads the current edits, not the original config values.
                        ServiceManagementItemButton(viewModel, config, isEnabled, price).Content()
                    }
                }
            }
            is UiState.Error -> Text(state.message, color = Color.Red, fontSize = 12.sp)
            else -> CircularProgressIndicator(color = Accent, modifier = Modifier.size(24.dp))
        }
    }
}

@Composable
fun ServiceLocationCard(user: User, viewModel: ProfileViewModel) {
    // These values are remembered without a key, so they are set from user only the first time the
    // card is composed. The fixed coordinates are used when the user has none.
    val address = remember { mutableStateOf(user.address ?: "") }
    val lat = remember { mutableStateOf(user.lat ?: 14.6349) }
    val lng = remember { mutableStateOf(user.lng ?: -90.5069) }
    val isEditing = remember { mutableStateOf(false) }
    val isSearchingSuggestions = remember { mutableStateOf(false) }
    val isGeocoding = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    // The camera starts on the initial lat and lng at zoom 15. Later changes to lat and lng do not
    // move the camera by themselves.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(lat.value, lng.value), 15f)
    }
    val scope = rememberCoroutineScope()
    val updateState = viewModel.updateState.collectAsState()

    // Suggestions for what the user types (3 characters or more), after a short pause.
    LaunchedEffect(address.value, isEditing.value) {
        // When the user is not editing, or the text is under three characters, the suggestions are
        // cleared and the lookup is skipped. For example, "Av" clears the list and "Ave" proceeds.
        if (!isEditing.value || address.value.length < 3) {
            suggestions.value = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke changes the key and cancels the run still waiting here. Only text left
        // unchanged for 500 ms reaches the lookup.
        delay(500)
        isSearchingSuggestions.value = true
        // Results without a first address line are dropped by mapNotNull, so the list can be
        // shorter than what the lookup returned.
        suggestions.value = viewModel.locationHelper.getAddressSuggestions(address.value)
            .mapNotNull { it.getAddressLine(0) }
        isSearchingSuggestions.value = false
    }

    // When the camera stops somewhere else than the saved point, that point and its address follow.
    LaunchedEffect(cameraPositionState.isMoving) {
        // The effect fires when isMoving flips, but acts only once the camera has stopped. It also
        // needs the user not to be typing, and the target to differ from the stored point by more
        // than 1e-6 degrees on either axis. For example, 14.6349 to 14.6351 qualifies.
        val target = cameraPositionState.position.target
        if (!cameraPositionState.isMoving && !isEditing.value &&
            (abs(target.latitude - lat.value) > 1e-6 || abs(target.longitude - lng.value) > 1e-6)
        ) {
            isGeocoding.value = true
            // lat and lng are set before the reverse lookup, so the marker moves at once. The
            // address is replaced only after the lookup returns from the IO dispatcher.
            lat.value = target.latitude
            lng.value = target.longitude
            address.value = withContext(Dispatchers.IO) {
                viewModel.locationHelper.getAddressFromLocation(target.latitude, target.longitude)
            }
            isGeocoding.value = false
        }
    }

    ProfileCard("Ubicación de Servicio") {
        GoogleMap(
            modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)),
            cameraPositionState = cameraPositionState,
            uiSettings = MapUiSettings(zoomControlsEnabled = false)
        ) {
            // The marker follows lat and lng, not the camera target. It moves only when code
            // writes those two states.
            Marker(state = MarkerState(position = LatLng(lat.value, lng.value)), title = "Ubicación de servicio")
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Any typing sets isEditing. This enables suggestions and stops camera stops from
        // overwriting the typed address until setServiceLocationEditing clears the flag.
        OutlinedTextField(
            value = address.value,
            onValueChange = {
                address.value = it
                isEditing.value = true
            },
            label = { Text("Dirección") },
            leadingIcon = { GeocodingIndicatorContent(isGeocoding)() },
            trailingIcon = { SearchIconButtonContent(scope, viewModel, cameraPositionState, isSearchingSuggestions, isEditing, address, lat, lng)() },
            modifier = Modifier.fillMaxWidth(),
            colors = profileFieldColors()
        )
        // The list receives the same state objects and coroutine scope as the field, so choosing a
        // suggestion can move the camera and rewrite address, lat and lng.
        ServiceLocationSuggestionList(suggestions, scope, viewModel, cameraPositionState, address, isEditing, lat, lng).Content()
        Spacer(modifier = Modifier.height(12.dp))
        // Nothing is saved until this press. It sends whatever lat, lng and address hold at that
        // moment, whether they were typed or filled in from the camera.
        Button(
            onClick = { viewModel.updateLocation(user.id, lat.value, lng.value, address.value) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent)
        ) { with(ServiceLocationButtonLabel(updateState)) { Content() } }
    }
}

/**
 * Three separate image pickers fill the front, back and selfie slots. Each one keeps its previous
 * choice when the picker is cancelled, because null results are ignored.
 */
@Composable
fun IdentityVerificationCard(user: User, viewModel: ProfileViewModel) {
    val context = LocalContext.current
    val uploadState = viewModel.uploadState.collectAsState()
    val front = remember { mutableStateOf<Uri?>(null) }
    val back = remember { mutableStateOf<Uri?>(null) }
    val selfie = remember { mutableStateOf<Uri?>(null) }
    val frontLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> if (uri != null) front.value = uri }
    val backLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> if (uri != null) back.value = uri }
    val selfieLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> if (uri != null) selfie.value = uri }

    // isVerified is checked first, so it overrides any status string. Both "verified" and
    // "approved" count as verified. A null or unknown status shows "Sin verificar". For example,
    // isVerified false with "approved" shows Verificado.
    val status = when {
        user.isVerified -> "Verificado"
        user.verificationStatus == "pending" -> "En revisión"
        user.verificationStatus == "rejected" -> "Rechazado"
        user.verificationStatus == "verified" || user.verificationStatus == "approved" -> "Verificado"
        else -> "Sin verificar"
    }

    ProfileCard("Verificación de Identidad") {
        Text("Estado: $status", color = Accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // Each triple pairs a label with its slot and launcher. Once an image is chosen, the
        // button text changes from "Elegir <label>" to "<label> ✓".
        listOf(
            Triple("DPI (frente)", front, frontLauncher),
            Triple("DPI (reverso)", back, backLauncher),
            Triple("Selfie", selfie, selfieLauncher)
        ).forEach { (label, picked, launcher) ->
            OutlinedButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                Text(if (picked.value != null) "$label ✓" else "Elegir $label", color = Color.White)
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The send button is enabled only while ready is true and no upload is loading. The !! on
        // each slot inside onClick depends on this.
        val ready = front.value != null && back.value != null && selfie.value != null
        // Each image goes to uriToPart with its own part name. The three parts are passed to
        // uploadVerification in front, back, selfie order.
        Button(
            onClick = {
                viewModel.uploadVerification(
                    user.id,
                    uriToPart(context, front.value!!, "legal_id_front"),
                    uriToPart(context, back.value!!, "legal_id_back"),
                    uriToPart(context, selfie.value!!, "selfie_verification")
                )
            },
            enabled = ready && uploadState.value !is UiState.Loading,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent)
        ) {
            // While the upload is loading, a small spinner replaces the label inside the disabled
            // button.
            if (uploadState.value is UiState.Loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF472A00))
            else Text("Enviar Documentos", color = Color(0xFF472A00), fontWeight = FontWeight.Bold)
        }
    }
}

// Reads and writes of the provider cards' state (service location and offered services).

internal fun serviceLocationUpdateState(updateState: State<UiState<User>>): UiState<User> = updateState.value

/**
 * Reading .value inside composition subscribes the caller, so it recomposes whenever the
 * suggestion list changes.
 */
internal fun serviceLocationSuggestions(suggestions: MutableState<List<String>>): List<String> = suggestions.value

/**
 * Writing .value recomposes every reader of the address, including the text field and the
 * suggestion effect keyed on it.
 */
internal fun setServiceLocationAddress(address: MutableState<String>, value: String) { address.value = value }

internal fun setServiceLocationSuggestions(suggestions: MutableState<List<String>>, value: List<String>) { suggestions.value = value }

/**
 * Setting this to false stops suggestion lookups and lets camera stops rewrite the address again.
 */
internal fun setServiceLocationEditing(isEditing: MutableState<Boolean>, value: Boolean) { isEditing.value = value }

/**
 * Moves the camera to a chosen suggestion, then saves that location through the view model without
 * the Save button.
 */
internal suspend fun saveServiceLocation(
    viewModel: ProfileViewModel,
    suggestion: String,
    cameraPositionState: CameraPositionState,
    lat: MutableState<Double>,
    lng: MutableState<Double>
) {
    // This step runs first, so any values it writes into lat and lng are the ones read for the
    // save below.
    moveCameraToSuggestion(viewModel, suggestion, cameraPositionState, lat, lng)
    // When the profile is not in Success, the camera has still moved but nothing is saved.
    val user = (viewModel.uiState.value as? UiState.Success)?.data ?: return
    // The suggestion text itself is saved as the address, not a reverse-geocoded address for the
    // new point.
    viewModel.updateLocation(user.id, lat.value, lng.value, suggestion)
}

/**
 * A plain read of the row's switch state, taken at the moment of the call.
 */
internal fun serviceManagementIsEnabled(isEnabled: MutableState<Boolean>): Boolean = isEnabled.value

/**
 * Returns the row's raw price text, which may be empty or not a valid number.
 */
internal fun serviceManagementPrice(price: MutableState<String>): String = price.value
