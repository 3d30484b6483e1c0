/*
 * Shows a centered title, a subtitle and a progress spinner on a dark full-screen background, then
 * calls onSplashFinished after 1500 ms. The delay runs in an effect keyed to Unit, so
 * recomposition does not restart the timer. The callback is read through rememberUpdatedState, so
 * the lambda that fires is the one the caller passed most recently.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.ui.theme.AmberPrimary
import kotlinx.coroutines.delay

/** Brand splash; calls onSplashFinished once after a short delay. */
@Composable
fun SplashScreenView(onSplashFinished: () -> Unit) {
    val finish by rememberUpdatedState(onSplashFinished)
    // Keyed to Unit, this effect runs once per entry into composition. If the view leaves
    // composition before 1500 ms, the effect is cancelled and finish is never called.
    LaunchedEffect(Unit) {
        delay(1500)
        finish()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1326)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Acme Ruta", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = AmberPrimary)
        Text("Asistencia en carretera", fontSize = 16.sp, color = Color.White.copy(0.7f))
        Spacer(modifier = Modifier.height(32.dp))
        CircularProgressIndicator(color = AmberPrimary)
    }
}
