/*
 * Shows, on the client side, a provider's public profile and the reviews clients left for that
 * provider. PublicProfileScreen asks the view model for the profile whenever userId changes and
 * passes whatever publicProfileState holds to LoadedContent. Once a profile is loaded, a lazy list
 * shows a header item, a reviews heading and one row per review. ProfileHeaderSection lays out a
 * header from a ProviderInfo, using ProfileStat for its three figures, and enables its navigation
 * button only while an active request is present. ReviewItem draws a single review card.
 */
package com.garteren.onroad.ui.client

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.Review
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.ImageUtils
import java.util.Locale

object Strings {
    const val BTN_BACK = "Volver"
}

/**
 * A provider's public profile (GET public/providers/{id}) with his reviews. The header's button
 * goes back to the client's running request. The view model defaults to the activity's one, the
 * instance the rest of the client screens share.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicProfileScreen(
    userId: Int,
    onBack: () -> Unit,
    onRequestClick: (String) -> Unit,
    viewModel: DashboardViewModel = (LocalContext.current as? ComponentActivity)?.let { hiltViewModel(it) } ?: hiltViewModel()
) {
    // Keyed on userId, so the fetch runs once when the screen enters composition and again only if
    // a different provider id arrives; recompositions alone do not refetch.
    LaunchedEffect(userId) { viewModel.fetchPublicProfile(userId) }
    // Both flows are collected as Compose state, so a new profile state or a change of the running
    // request recomposes the screen.
    val profileState = viewModel.publicProfileState.collectAsState()
    val activeRequest = viewModel.activeRequest.collectAsState()

    Scaffold(
        containerColor = Color(0xFF0B1326),
        topBar = {
            TopAppBar(
                title = { Text("Perfil del especialista", fontWeight = FontWeight.Bold) },
                navigationIcon = { BackIconButton(onBack).Content() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B1326),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // LoadedContent receives the current profile state, and this lambda builds the list
            // from the profile it is handed.
            LoadedContent(profileState.value) { profile ->
                val reviews = profile.reviews ?: emptyList()
                LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // The header is handed the activeRequest State object itself, not its current
                    // value.
                    item { with(ProfileHeaderItem(profile, onRequestClick, activeRequest)) { Content() } }
                    item {
                        Text(
                            "Reseñas",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                        // The placeholder sits in the same item as the heading, directly under it,
                        // and appears only when there are no reviews.
                        if (reviews.isEmpty()) Text("Sin reseñas todavía", color = Color.Gray, fontSize = 13.sp)
                    }
                    // Rows are emitted by index: with three reviews, indices 0, 1 and 2 each build
                    // a ReviewListItem over the whole list and render the entry at that index.
                    items(reviews.size) { index -> with(ReviewListItem(reviews)) { Content(index) } }
                }
            }
        }
    }
}

// Header of the public profile: avatar, name, verification, rating, counts, location and the
// button back to the running request.
@Composable
fun ProfileHeaderSection(
    provider: ProviderInfo,
    activeRequest: ServiceRequest?,
    onNavigate: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = ImageUtils.formatImageUrl(provider.avatar),
            contentDescription = "Avatar",
            modifier = Modifier.size(96.dp).clip(CircleShape).background(Color(0xFF2D3449))
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(provider.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The check ignores case, so "Verified" or "VERIFIED" also show the badge; a null status
        // compares as not equal and shows nothing.
        if (provider.verificationStatus?.lowercase() == "verified") {
            Text("Verificado", color = Color(0xFF4CAF50), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = AmberPrimary, modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text(provider.locationDisplay, color = Color(0xFFB0BEC5), fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // averageRating is preferred and rating is the fallback; if both are null the stat
            // shows "-". Locale.US fixes the decimal point, so 4.66 renders as "4.7" even on a
            // device whose locale uses a comma.
            ProfileStat(
                value = (provider.averageRating ?: provider.rating)?.let { String.format(Locale.US, "%.1f", it) } ?: "-",
                label = "Calificación"
            )
            ProfileStat(value = provider.totalJobs.toString(), label = "Servicios")
            // A missing request count is shown as 0 rather than left blank.
            ProfileStat(value = (provider.requestsCount ?: 0).toString(), label = "Solicitudes")
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The button is disabled when there is no active request, and the click also re-checks for
        // null; with a request whose id is 42 it navigates to "active_service/42".
        Button(
            onClick = { activeRequest?.let { onNavigate("active_service/${it.id}") } },
            enabled = activeRequest != null,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
        ) {
            with(ActiveRequestLabel(activeRequest)) { Label() }
        }
    }
}

@Composable
private fun ProfileStat(value: String, label: String) {
    // One stat: the value in large amber type over a small grey label, both centred; the header
    // places three of these evenly across its width.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = AmberPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = Color(0xFFB0BEC5), fontSize = 11.sp)
    }
}

// One review: the client's name, the stars, the comment if any and the date.
@Composable
fun ReviewItem(review: Review) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B2E)),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Color(0xFF2D3449))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Stars 1 to 5 are drawn, and each is amber while its number is at most the rating: a
            // rating of 3 fills stars 1 to 3 and greys 4 and 5, while a rating of 0 greys all
            // five.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the name all the width left after the five fixed-size stars,
                // which keeps the stars against the right edge.
                Text(review.userName, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                (1..5).forEach { star ->
                    Icon(
                        Icons.Default.Star,
                        contentDescription = null,
                        tint = if (star <= review.rating) AmberPrimary else Color(0xFF2D3449),
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
            // The spacer lives inside the let, so a review without a comment leaves no extra gap
            // above the date.
            review.comment?.let {
                Spacer(modifier = Modifier.height(4.dp))
                Text(it, color = Color(0xFFB0BEC5), fontSize = 13.sp)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Only the first ten characters of createdAt are shown; a shorter string is shown
            // whole.
            Text(review.createdAt.take(10), color = Color.Gray, fontSize = 11.sp)
        }
    }
}
