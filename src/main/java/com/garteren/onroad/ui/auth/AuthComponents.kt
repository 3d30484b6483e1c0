/*
 * Shared Compose pieces for the login and register screens, all drawn with one dark palette and
 * the amber accent from authFieldColors. The text field takes its value, focus requester and error
 * text from the caller and reports edits and IME actions back. The country dropdown must sit
 * inside the caller's ExposedDropdownMenuBox, which owns the expanded flag. Role cards and the
 * register button content keep no state and redraw from the selected flag, role string and
 * AuthViewState passed in.
 */
package com.garteren.onroad.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.ui.theme.AmberPrimary

/**
 * Alias of the theme amber, so field, card and link colors change together.
 */
private val Accent = AmberPrimary

/**
 * Labels, borders, icons and the cursor take the accent only when focused. Unfocused, they are
 * white at 30 or 60 percent alpha, and the text stays white on the dark background.
 */
@Composable
private fun authFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Accent,
    unfocusedBorderColor = Color.White.copy(0.3f),
    focusedLabelColor = Accent,
    unfocusedLabelColor = Color.White.copy(0.6f),
    focusedLeadingIconColor = Accent,
    unfocusedLeadingIconColor = Color.White.copy(0.6f),
    cursorColor = Accent
)

/**
 * Text field shared by the login and register forms: leading icon, optional password toggle, IME
 * action running onNext, and the error under the field.
 */
@Composable
fun StableAuthTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    isPassword: Boolean = false,
    isVisible: Boolean = false,
    onVisibilityToggle: () -> Unit = {},
    imeAction: ImeAction,
    focusRequester: FocusRequester,
    onNext: () -> Unit,
    isError: Boolean,
    supportingText: String
) {
    // The visibility toggle appears only for passwords, and the mask applies while isVisible is
    // false. Both IME actions call onNext, so the caller chooses the behaviour through imeAction
    // alone, as LoginScreen does with Next on email and Done on password. An empty supportingText
    // passes null, so no line is drawn below the field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        trailingIcon = if (isPassword) {
            {
                // The icon and its description name what a tap will do: hide while the password is
                // visible, show while it is masked.
                IconButton(onClick = onVisibilityToggle) {
                    Icon(
                        if (isVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (isVisible) "Ocultar contraseña" else "Mostrar contraseña"
                    )
                }
            }
        } else null,
        visualTransformation = if (isPassword && !isVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(onNext = { onNext() }, onDone = { onNext() }),
        isError = isError,
        supportingText = if (supportingText.isNotEmpty()) {
            { Text(supportingText) }
        } else null,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = authFieldColors(),
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.CountryDropdownContent(
    selectedCountry: Country?,
    expanded: Boolean,
    countries: List<Country>,
    onCountrySelected: (Country) -> Unit
) {
    // This is a read-only anchor marked PrimaryNotEditable, so a tap opens the menu instead of the
    // keyboard. A null selection shows an empty field, and onValueChange ignores input.
    OutlinedTextField(
        value = selectedCountry?.name ?: "",
        onValueChange = {},
        readOnly = true,
        label = { Text("País") },
        leadingIcon = { Icon(Icons.Default.Public, contentDescription = null) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        shape = RoundedCornerShape(16.dp),
        colors = authFieldColors(),
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
    )
    // Dismissal is a no-op here, and picking an item only calls onCountrySelected, so closing the
    // menu depends on the caller flipping expanded.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = {}) {
        // One item per country in list order; an empty list opens an empty menu.
        countries.forEach { country ->
            DropdownMenuItem(text = { Text(country.name) }, onClick = { onCountrySelected(country) })
        }
    }
}

@Composable
fun RoleOptionCard(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Selected cards fill with the accent and switch the label to dark text. Unselected ones use
    // the dark container and a faint white border.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) Accent else Color(0xFF161F35)),
        border = BorderStroke(1.dp, if (selected) Accent else Color.White.copy(0.2f))
    ) {
        Text(
            label,
            color = if (selected) Color(0xFF0B1326) else Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)
        )
    }
}

@Composable
fun RegisterButtonContent(viewState: AuthViewState, role: String) {
    // While loading, a spinner replaces the label. Any role other than exactly "provider" gets the
    // client wording, so case or spelling differences fall to client.
    if (viewState.isLoading) {
        CircularProgressIndicator(color = Color(0xFF0B1326), modifier = Modifier.size(24.dp))
    } else {
        Text(
            if (role == "provider") "Registrarme como Proveedor" else "Registrarme como Cliente",
            color = Color(0xFF0B1326),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
    }
}

@Composable
fun RegisterLoginLink() {
    // Only the link's text is drawn here; the click handler belongs to whatever wraps it.
    Text("¿Ya tienes cuenta? Inicia sesión", color = Accent, fontSize = 14.sp)
}
