package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.ServiceType
import com.garteren.onroad.data.models.User
import com.garteren.onroad.ui.shared.OnRoadBottomNav
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold of the client dashboard: the bottom bar and the body for each request state.
 *
 * @param onNavigateNav Navigates to the destination selected in the bottom bar.
 * @param scope Coroutine scope used to open the drawer from the menu button.
 * @param drawerState State of the navigation drawer.
 * @param viewModel View model that creates service requests.
 * @param uiState State model representing idle/loading/error/success for rendering.
 * @param servicesState State of the available service types.
 * @param userState Current user state.
 * @param locationState Current location data.
 */
@Composable
fun ClientDashboardScaffold(
    onNavigateNav: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: DashboardViewModel,
    uiState: State<UiState<ServiceRequest?>>,
    servicesState: State<UiState<List<ServiceType>>>,
    userState: State<UiState<User>>,
    locationState: State<DashboardViewModel.LocationData?>
) {
    val navColor = Color(0xFF0B1326)

    // The bottom bar always marks "home" as current, and the scaffold background reuses the nav
    // colour so the area behind the bar matches.
    Scaffold(
        bottomBar = {
            OnRoadBottomNav(
                currentRoute = "home",
                onNavigate = onNavigateNav
            )
        },
        containerColor = navColor
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Only Success renders the dashboard; an error shows its message and Reintentar, the
            // other states a spinner, so the services, user and location states are read only once
            // a request state has arrived.
            when (val s = uiState.value) {
                is UiState.Loading, is UiState.Idle -> {
                    // Idle shares the loading spinner, so nothing interactive appears before the
                    // first state arrives.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = AmberPrimary
                    )
                }

                is UiState.Error -> {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.message, color = Color.Red, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
                        Button(onClick = { viewModel.retry() }, colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)) {
                            Text("Reintentar", fontWeight = FontWeight.Bold, color = Color.Black)
                        }
                    }
                }

                is UiState.Success -> {
                    // Each field reads its State's current value here, so a change to any of them
                    // recomposes this content. The menu button opens the drawer in the caller's
                    // scope because DrawerState.open suspends.
                    DashboardContent(
                        activeRequest = s.data,
                        servicesState = servicesState.value,
                        userState = userState.value,
                        locationState = locationState.value,
                        onMenuClick = { scope.launch { drawerState.open() } },
                        onNotifsClick = { },
                        viewModel = viewModel,

                        onCreateRequest = { desc, serviceTypeId, lat, lng, address ->
                            viewModel.createRequest(
                                desc,
                                serviceTypeId,
                                lat,
                                lng,
                                address
                            )
                        }
                    )
                }
            }
        }
    }
}
