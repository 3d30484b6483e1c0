/*
 * Displays the service requests held in the history view model's UI state, as a list of cards.
 * HistoryScreen collects that state and picks one of four outcomes: a spinner, an error with a
 * retry that calls loadHistory again, a message when the list is empty, or a lazy list in which
 * each ServiceRequest becomes a HistoryItem card. HistoryItem turns each nullable field into fixed
 * fallback text, so every card keeps the same layout. The shared bottom bar is drawn with
 * "history" as the current route, and its taps go straight to navController.navigate.
 */
package com.garteren.onroad.ui.shared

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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.provider.StatusBadge
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    navController: NavHostController,
    viewModel: HistoryViewModel = hiltViewModel()
) {
    // collectAsState keeps this composable subscribed while it is on screen, so each new value the
    // view model emits recomposes the when block below.
    val uiState = viewModel.uiState.collectAsState()

    // The padding the Scaffold hands to its content is applied to the Box. Without it, the list
    // would be drawn under the top bar and the bottom bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historial", fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF131B2E), titleContentColor = Color.White)
            )
        },
        bottomBar = { OnRoadBottomNav("history") { navController.navigate(it) } },
        containerColor = Color(0xFF0B1326)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any state that is not Loading, Error or Success falls to the empty else branch and
            // leaves the box blank instead of showing a spinner.
            when (val state = uiState.value) {
                is UiState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = AmberPrimary)
                is UiState.Error -> {
                    Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, color = Color.Red, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                        // Retry only calls loadHistory on the same view model. The screen changes
                        // only when that call makes uiState emit a new value.
                        Button(
                            onClick = { viewModel.loadHistory() },
                            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                        ) { Text("Reintentar", fontWeight = FontWeight.Bold, color = Color.Black) }
                    }
                }
                is UiState.Success -> {
                    // An empty Success list gets a centred message instead of an empty LazyColumn,
                    // so the user still sees something.
                    if (state.data.isEmpty()) {
                        Text(
                            "Aún no tienes servicios finalizados o cancelados.",
                            color = Color.Gray,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.align(Alignment.Center).padding(32.dp)
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // No key is passed to items, so rows are tracked by their position in
                            // state.data rather than by service id.
                            items(state.data) { service -> HistoryItem(service) }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun HistoryItem(service: ServiceRequest) {
    // One card per request, with a header row, description, address, and a footer with price and
    // rating. The quoted review appears only when the request has one.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header joins the id and the category name. For example, id 42 with no
                // category gives "#42 • Servicio".
                Text(
                    "#${service.id} • ${service.category?.name ?: "Servicio"}",
                    color = AmberPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                StatusBadge(status = service.status)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // A description or address that is null is replaced by fixed text. maxLines cuts long
            // values to two lines and one line.
            Text(service.description ?: "Sin descripción", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2)
            Text(service.address ?: "Ubicación desconocida", color = Color.Gray, fontSize = 12.sp, maxLines = 1)
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A price is formatted with two decimals, so 150.5 prints as "Precio: 150.50", and
                // null prints "Precio: -". format follows the default locale, so the decimal
                // separator can be a comma on some devices.
                Text(service.price?.let { "Precio: ${"%.2f".format(it)}" } ?: "Precio: -", color = Color(0xFF4DB6AC), fontSize = 13.sp)
                // The rating text is added only when rating is non-null. A rating of 4 shows
                // "Calificación: 4/5", and with no rating the footer row holds only the price.
                service.rating?.let { Text("Calificación: $it/5", color = AmberPrimary, fontSize = 13.sp) }
            }
            // The review is wrapped in literal double quotes. A request without a review adds no
            // line at all.
            service.review?.let { Text("\"$it\"", color = Color.LightGray, fontSize = 12.sp) }
        }
    }
}
