/*
 * Entry choice between the two roles. Each card reports a fixed role string, client or provider,
 * through onRoleSelected. The screen holds no state of its own.
 */
package com.garteren.onroad.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RoleSelectionScreen(onRoleSelected: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1326)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("¿Cómo quieres usar Acme Ruta?", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Spacer(modifier = Modifier.height(24.dp))
        // Equal weights give each card half the width minus the 16 dp gap. Both cards are drawn
        // unselected, since no selection is stored here.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The strings passed are lowercase role keys, matching the "provider" check in
            // RegisterButtonContent.
            RoleOptionCard(label = "Cliente", selected = false, onClick = { onRoleSelected("client") }, modifier = Modifier.weight(1f))
            RoleOptionCard(label = "Proveedor", selected = false, onClick = { onRoleSelected("provider") }, modifier = Modifier.weight(1f))
        }
    }
}
