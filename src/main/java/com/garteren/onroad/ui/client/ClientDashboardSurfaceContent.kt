/*
 * Renders the contents of a side navigation drawer: a user header built from a UiState, then three
 * full-width buttons. The caller owns navigation and logout through callbacks and passes in the
 * DrawerState with a CoroutineScope. The scope is needed because DrawerState.close is a suspend
 * function, and click handlers cannot call it directly.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garteren.onroad.data.models.User
import com.garteren.onroad.utils.ImageUtils
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer panel: user header followed by the navigation and logout actions; each action closes the drawer.
@Composable
internal fun ClientDashboardSurfaceContent(
    onNavigateNav: (route: String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onLogout: () -> Unit,
    userState: State<UiState<User>>
) {
    // The panel is a fixed 300dp wide, fills the height, and uses a dark background color.
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(300.dp),
        color = Color(0xFF131B2E)
    ) {
        Column(modifier = Modifier.Companion.padding(16.dp)) {
            Spacer(Modifier.Companion.height(48.dp))
            // Reading userState.value during composition makes this function recompose whenever
            // the user state changes.
            val state = userState.value
            // Any state other than Success, such as loading or error, leaves userData null. The
            // header then shows the placeholders "Usuario" and "..." and passes a null avatar to
            // formatImageUrl.
            val userData = (state as? UiState.Success<User>)?.data
            Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                // The clip and background apply to the 60dp box, so a filled circle still shows
                // before the image loads.
                AsyncImage(
                    model = ImageUtils.formatImageUrl(userData?.avatar),
                    contentDescription = "Avatar",
                    modifier = Modifier.Companion
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2D3449))
                )
                Spacer(Modifier.Companion.width(16.dp))
                Column {
                    Text(
                        text = userData?.name ?: "Usuario",
                        color = Color.Companion.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Companion.Bold
                    )
                    Text(
                        text = userData?.email ?: "...",
                        color = Color.Companion.Gray,
                        fontSize = 12.sp
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.Companion.padding(vertical = 16.dp),
                color = Color.Companion.Gray
            )

            // The route is sent first, and only then is the drawer close launched in the scope.
            // Navigation therefore does not wait for the closing animation.
            TextButton(
                onClick = {
                    onNavigateNav("profile")
                    scope.launch { drawerState.close() }
                },
                modifier = Modifier.Companion.fillMaxWidth(),
                content = { Text("Mi perfil") }
            )


            // This button works like the profile button but sends the route "recurring_list".
            TextButton(
                onClick = {
                    onNavigateNav("recurring_list")
                    scope.launch { drawerState.close() }
                },
                modifier = Modifier.Companion.fillMaxWidth(),
                content = { Text("Viajes recurrentes") }
            )

            // onLogout runs synchronously before the close is launched, so the drawer begins
            // closing only after the logout callback returns.
            TextButton(
                onClick = {
                    onLogout()
                    scope.launch { drawerState.close() }
                },
                modifier = Modifier.Companion.fillMaxWidth(),
                content = { Text("Cerrar sesión") }
            )
        }
    }
}
