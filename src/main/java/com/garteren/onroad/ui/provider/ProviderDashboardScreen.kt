/*
 * Builds the service provider's dashboard: view-model state flows are collected into Compose State
 * objects, and quote-submission and quote-withdrawal results are turned into snackbars. Two
 * remembered holders, quoteJob and withdrawingQuote, decide whether the quote dialog or the
 * withdraw confirmation is shown. Both holders are passed down to ProviderScaffoldContent, so
 * whatever writes to them there opens the matching dialog. A withdrawal runs in this order:
 * JobCard's withdraw button, then the confirm dialog, then viewModel.withdrawQuote, then
 * withdrawQuoteState, then the snackbar effect, then resetOperationStates. JobsList adds a local
 * category filter over a UiState of jobs, and StatusBadge maps raw status strings to a label and a
 * colour.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.User
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.ImageUtils
import com.garteren.onroad.utils.UiState

@Composable
fun ProviderDashboardScreen(
    onNavigateNav: (String) -> Unit,
    onLogout: () -> Unit,
    viewModel: ProviderDashboardViewModel = hiltViewModel()
) {
    // These are State objects, not delegated values, so a read through .value recomposes only the
    // scope that reads it. userState and walletState are handed whole to the top bar, and
    // availableJobs, activeJobs and userState to the content.
    val availableJobs     = viewModel.availableJobs.collectAsState()
    val activeJobs        = viewModel.activeJobs.collectAsState()
    val userState         = viewModel.userState.collectAsState()
    val walletState       = viewModel.walletState.collectAsState()
    val quoteState        = viewModel.quoteState.collectAsState()
    val withdrawQuoteState = viewModel.withdrawQuoteState.collectAsState()

    // Remembered so the same host survives recomposition; both result effects and the Scaffold's
    // snackbar host share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composition, so coroutines launched from it are cancelled when the screen
    // leaves; it is handed to the drawer sheet and top bar together with drawerState.
    val scope             = rememberCoroutineScope()

    // Index into tabs, so 0 is "Disponibles" and 1 is "Activos"; remember keeps it across
    // recomposition but not across a configuration change.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Rebuilt on every recomposition; the order must stay in step with the selectedTab index.
    val tabs = listOf("Disponibles", "Activos")

    // 🚨 MANEJO DE COTIZACIONES
    val quoteJob = remember { mutableStateOf<ServiceRequest?>(null) }
    
    // The effect is keyed on the state value, so it runs again each time the quote state changes.
    // resetOperationStates must move the state away from Success or Error; otherwise the same
    // result would not show a second snackbar. The dialog closes before the snackbar, which
    // suspends until it is dismissed, so a sent quote cannot be sent again meanwhile.
    LaunchedEffect(quoteState.value) {
        // Binding the subject to a local lets the Error branch smart-cast it and read
        // state.message.
        when (val state = quoteState.value) {
            is UiState.Success -> {
                quoteJob.value = null
                snackbarHostState.showSnackbar("Cotización enviada con éxito")
                viewModel.resetOperationStates()
            }
            is UiState.Error -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.resetOperationStates()
            }
            else -> {}
        }
    }

    // Unlike the quote effect, nothing is closed here, because the withdraw dialog already clears
    // withdrawingQuote when its confirm button is tapped, before the result arrives.
    LaunchedEffect(withdrawQuoteState.value) {
        when (val state = withdrawQuoteState.value) {
            is UiState.Success -> {
                snackbarHostState.showSnackbar("Cotización retirada con éxito")
                viewModel.resetOperationStates()
            }
            is UiState.Error -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.resetOperationStates()
            }
            else -> {}
        }
    }

    // The !! below relies on this null check within the same composition pass. On Error quoteJob
    // is not cleared, so the dialog stays open and the provider can try again. Only a Success
    // closes it.
    if (quoteJob.value != null) {
        // The wallet is read only from a Success. While it
        // is loading or on error, the balance falls back to 0.0 and the symbol to "Q".
        val wallet = (walletState.value as? UiState.Success)?.data?.wallet
        // isLoading follows quoteState, so the dialog can show progress while submitQuote is in
        // flight. onConfirm reads quoteJob again at tap time, which is the same job, because only
        // Success or dismissal clears it.
        SubmitQuoteDialog(
            service = quoteJob.value!!,
            userBalance = wallet?.balance ?: 0.0,
            currencySymbol = wallet?.currency?.symbol ?: "Q",
            isLoading = quoteState.value is UiState.Loading,
            onDismiss = { quoteJob.value = null },
            onConfirm = { amount, methods -> 
                viewModel.submitQuote(quoteJob.value!!.id, amount, methods) 
            }
        )
    }

    // 🚨 RETIRAR COTIZACIÓN
    val withdrawingQuote = remember { mutableStateOf<Pair<Int, Int>?>(null) } // Pair(jobId, quoteId)
    // The pair is read as (first = jobId, second = quoteId) and passed in that order to
    // withdrawQuote. Confirm fires the request and then clears the pair, so the dialog disappears
    // right away and the outcome comes only through withdrawQuoteState. Dismissing, tapping
    // outside or Cancel clears it without any request.
    if (withdrawingQuote.value != null) {
        AlertDialog(
            onDismissRequest = { withdrawingQuote.value = null },
            title = { Text("Retirar cotización", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("¿Deseas retirar tu cotización? El cliente ya no podrá aceptarla.", color = Color.Gray) },
            confirmButton = {
                TextButton(
                    onClick = { 
                        viewModel.withdrawQuote(withdrawingQuote.value!!.first, withdrawingQuote.value!!.second)
                        withdrawingQuote.value = null
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                ) { Text("Retirar") }
            },
            dismissButton = {
                TextButton(onClick = { withdrawingQuote.value = null }) { Text("Cancelar") }
            },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.Gray
        )
    }

    // Starts closed. Because gestures are disabled below, swiping neither opens nor closes it, so
    // only code holding this drawerState can move it; the top bar and drawer sheet receive it.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    // The drawer wraps the whole Scaffold, so when open it covers the top bar, bottom bar and
    // content.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = false, // Deshabilita el gesto de deslizamiento para abrir el menú
        drawerContent = {
            Surface(
                modifier = Modifier.fillMaxHeight().width(300.dp),
                color = Color(0xFF131B2E)
            ) {
                ProviderDrawerSheet(
                    onNavigateNav = onNavigateNav,
                    scope = scope,
                    drawerState = drawerState,
                    onLogout = onLogout
                )
            }
        }
    ) {
        // The padding lambda parameter carries the space taken by the top and bottom bars; the
        // content receives it so lists are not drawn underneath them.
        Scaffold(
            topBar = {
                ProviderScaffoldTopBar(scope, drawerState, onNavigateNav, userState, walletState)
            },
            bottomBar = {
                ProviderScaffoldBottomBar(onNavigateNav = onNavigateNav)
            },
            snackbarHost = {
                ProviderScaffoldSnackbar(snackbarHostState)
            },
            containerColor = Color(0xFF0B1326)
        ) { padding ->
            ProviderScaffoldContent(
                padding = padding,
                onNavigateNav = onNavigateNav,
                selectedTab = selectedTab,
                tabs = tabs,
                availableJobs = availableJobs,
                userState = userState,
                withdrawingQuote = withdrawingQuote,
                quoteJob = quoteJob,
                activeJobs = activeJobs
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// COMPONENTES INTERNOS
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ProviderTopBar(
    userState: UiState<User>,
    tokenBalance: Double? = null,
    onOpenMenu: () -> Unit,
    onProfileClick: () -> Unit
) {
    // Null whenever userState is not Success, so while loading or on error the avatar gets
    // ImageUtils.formatImageUrl(null).
    val user = (userState as? UiState.Success)?.data
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B1326))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With the IconButton's usual 48dp touch size, a 24dp corner radius makes the
            // background a full circle behind the menu icon.
            IconButton(
                onClick = onOpenMenu,
                modifier = Modifier.background(
                    Color(0xFF222A3D),
                    RoundedCornerShape(24.dp)
                )
            ) {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "Abrir menú",
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Placed right after the menu button inside the inner Row, so SpaceBetween treats
            // button and title as one group at the start.
            Text("OnRoad", fontSize = 18.sp, fontWeight = FontWeight.Black, color = AmberPrimary)
        }
        // Shown only when a balance is given. "%.0f" drops the decimals with rounding, so 12.6
        // shows as "13 XT". A null balance removes the text, and the avatar then sits directly
        // after the title group.
        tokenBalance?.let { Text("${"%.0f".format(it)} XT", fontWeight = FontWeight.Bold, color = AmberPrimary) }
        // clip comes before background, so the placeholder colour is also circular. The clickable
        // area is the whole 40dp circle.
        AsyncImage(
            model = ImageUtils.formatImageUrl(user?.avatar),
            contentDescription = "Avatar",
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFF2D3449))
                .clickable { onProfileClick() }
        )
    }
}

/**
 * Shows one UiState of jobs as a spinner, an error message, or a category chip row above a list.
 * The filter lives only in this composable, and every card click is forwarded to onJobClick with
 * that card's job.
 */
@Composable
fun JobsList(
    uiState: UiState<List<ServiceRequest>>,
    emptyMessage: String,
    providerId: Int? = null,
    onWithdraw: ((jobId: Int, quoteId: Int) -> Unit)? = null,
    onJobClick: (ServiceRequest) -> Unit
) {
    // Remembered per call site and independent of uiState, so the chosen category survives list
    // refreshes. If a refresh drops that category, filteredJobs becomes empty while the chip is
    // still selected.
    var selectedCategory by remember { mutableStateOf<String?>(null) }

    // Any UiState other than Loading, Error or Success takes the empty else branch and draws
    // nothing.
    when (uiState) {
        is UiState.Loading -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AmberPrimary)
            }
        }
        is UiState.Error -> {
            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(text = uiState.message, color = Color.Red, textAlign = TextAlign.Center)
            }
        }
        is UiState.Success -> {
            val jobs = uiState.data
            // Null categories are dropped and duplicates removed, keeping first-seen order. For
            // example, jobs with categories [A, null, B, A] give chips [A, B]. The job without a
            // category is then reachable only under "Todas".
            val categories = jobs.mapNotNull { it.category?.name }.distinct()
            
            // An exact, case-sensitive name match. A null selection passes the list through
            // unchanged.
            val filteredJobs = if (selectedCategory != null) {
                jobs.filter { it.category?.name == selectedCategory }
            } else jobs

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Fila de chips horizontales si hay categorías, o un filtro que "Todas" deba quitar
                if (categories.isNotEmpty() || selectedCategory != null) {
                    LazyRow(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // "Todas" is always the first chip and is selected exactly when no
                        // category is chosen.
                        item {
                            FilterChip(
                                selected = selectedCategory == null,
                                onClick = { selectedCategory = null },
                                label = { Text("Todas") },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = AmberPrimary,
                                    selectedLabelColor = Color(0xFF0B1326)
                                )
                            )
                        }
                        // Keyed by position. Tapping the already selected chip sets the same value
                        // again and does not deselect it.
                        items(categories) { category ->
                            FilterChip(
                                selected = selectedCategory == category,
                                onClick = { selectedCategory = category },
                                label = { Text(category) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = AmberPrimary,
                                    selectedLabelColor = Color(0xFF0B1326)
                                )
                            )
                        }
                    }
                }

                // The same empty message appears whether the source list is empty or the filter
                // excludes every job.
                if (filteredJobs.isEmpty()) {
                    // weight(1f) makes the box take the height left below the chip row inside the
                    // Column.
                    Box(modifier = Modifier.fillMaxSize().weight(1f).padding(32.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Gray)
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(text = emptyMessage, color = Color.Gray, textAlign = TextAlign.Center)
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // No item key is given, so items are tracked by position. Each card's
                        // click forwards that card's own job.
                        items(filteredJobs) { job ->
                            JobCard(job = job, providerId = providerId, onWithdraw = onWithdraw) { onJobClick(job) }
                        }
                    }
                }
            }
        }
        else -> {}
    }
}

/**
 * Finds this provider's quote on the job by providerId, falling back to provider?.id, and keeps
 * the first match. That quote and the job status decide the card's click, quote panel and action
 * button. The status check lowercases first, so "OPEN" and "open" behave the same.
 */
@Composable
fun JobCard(
    job: ServiceRequest,
    providerId: Int? = null,
    onWithdraw: ((jobId: Int, quoteId: Int) -> Unit)? = null,
    onClick: () -> Unit
) {
    // Buscamos la cotización de este proveedor en el trabajo
    val myQuote = job.quotes?.find { (it.providerId ?: it.provider?.id) == providerId }

    // The empty lambda only applies to open jobs the provider has already quoted. A quoted job in
    // any other status, or any unquoted job, still calls onClick.
    Card(
        onClick = if (myQuote != null && job.status.lowercase() == "open") { {} } else onClick, // 🚨 No permitir ir al detalle si ya cotizó una solicitud abierta
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("#${job.id}", fontSize = 12.sp, color = Color.Gray)
                    job.category?.let {
                        Text(" • ", color = Color.Gray)
                        Text(it.name, fontSize = 12.sp, color = AmberPrimary, fontWeight = FontWeight.Bold)
                    }
                }
                // Gets the raw status, and StatusBadge does its own case folding.
                StatusBadge(status = job.status)
            }

            Spacer(modifier = Modifier.height(8.dp))
            // A missing description shows the fallback text. Longer text is cut at two lines with
            // the default clip overflow, without an ellipsis.
            Text(
                text = job.description ?: "Sin descripción",
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 2
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 🚨 SECCIÓN DE COTIZACIÓN
            if (myQuote != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF1E293B)
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Only the cancelled branch uses this, so the heading reads "COTIZADO
                            // (Cancelada):". The active branch uses its own label and colour.
                            val canceledLabel = if (myQuote.canceledAt != null) " (Cancelada)" else ""
                            if (myQuote.canceledAt != null) {
                                Text("COTIZADO$canceledLabel:", fontSize = 10.sp, color = Color.Gray, fontWeight = FontWeight.Bold)
                            } else {
                                Text("TU COTIZACIÓN:", fontSize = 10.sp, color = Color(0xFF4DB6AC), fontWeight = FontWeight.Bold)
                            }
                            // The price is put into the template as is, with no number formatting,
                            // after a fixed "Q".
                            Text(
                                "Q${myQuote.price}",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black,
                                color = Color(0xFF4DB6AC)
                            )
                        }
                        // Payment type is hidden for cancelled quotes. cashCollectionRequested is
                        // three-way: true means cash collection, false means platform card, and
                        // null falls to the configured-method text.
                        if (myQuote.canceledAt == null) {
                            val typeTxt = if (myQuote.cashCollectionRequested == true) "PAGO AL RECOLECTAR EFECTIVO" 
                                          else if (myQuote.cashCollectionRequested == false) "PAGO CON PLATAFORMA (TARJETA)"
                                          else "PAGO EN FORMA CONFIGURADA"
                            Text(typeTxt, fontSize = 9.sp, color = Color(0xFF80CBC4))
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Ubicación y Distancia
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the address row take the leftover width, so the distance keeps
                // its natural size and the address is cut to one line.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = job.address ?: "Ubicación desconocida",
                        fontSize = 12.sp,
                        color = Color.Gray,
                        maxLines = 1
                    )
                }

                // Shown only when distance is non-null. "%.1f" rounds to one decimal, so 3.46
                // becomes "A 3.5 km". String.format uses the default locale, so some locales print
                // "3,5".
                job.distance?.let { dist ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.NearMe,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFF10B981)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = "A ${String.format("%.1f", dist)} km",
                            fontSize = 12.sp,
                            color = Color(0xFF10B981),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Action buttons appear only for open jobs. Any other status shows no button here.
            if (job.status.lowercase() == "open") {
                Spacer(modifier = Modifier.height(12.dp))
                if (myQuote == null) {
                    // Uses the same onClick as the card, so the button and a tap on the card lead
                    // to the same place for an unquoted open job.
                    Button(
                        onClick = onClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                    ) {
                        Text("Ver y Cotizar", color = Color(0xFF0B1326), fontWeight = FontWeight.Bold)
                    }
                } else {
                    // Sends the job id and this provider's quote id. When onWithdraw is null the
                    // button still shows, but a tap does nothing.
                    Button(
                        onClick = { onWithdraw?.invoke(job.id, myQuote.id) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        border = BorderStroke(1.dp, Color.Red)
                    ) {
                        Text("Retirar Cotización", color = Color.Red, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * For example, "IN_PROGRESS" lowercases to "in_progress" and shows "EN PROGRESO" in violet, while
 * "paused" matches no case and shows "PAUSED" in grey.
 */
@Composable
fun StatusBadge(status: String) {
    // Matching is case-insensitive. Unknown statuses are shown upper-cased in grey.
    val (text, color) = when (status.lowercase()) {
        "open"        -> "DISPONIBLE" to Color(0xFF10B981) // Verde
        "in_progress" -> "EN PROGRESO" to Color(0xFF8B5CF6) // Morado / Violeta
        "en_route"    -> "EN CAMINO" to AmberPrimary
        "arrived"     -> "LLEGADO" to Color(0xFF10B981)    // Verde
        "accepted"    -> "ACEPTADO" to Color(0xFF3B82F6)   // Azul
        "completed"   -> "FINALIZADO" to Color(0xFF10B981) // Verde
        "cancelled"   -> "CANCELADO" to Color(0xFFEF4444)  // Rojo
        else          -> status.uppercase() to Color.Gray
    }

    // One colour drives the whole badge: the fill is that colour at 20% alpha, and the 1dp border
    // and the text use it at full strength.
    Surface(
        color = color.copy(alpha = 0.2f),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, color)
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}
