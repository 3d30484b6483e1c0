/*
 * Login form that keeps email, password and visibility in saveable state and sends them to
 * AuthViewModel as a LoginClicked event. It redraws from viewState: loading disables the button,
 * fieldErrors mark the matching field, and generalError appears once as a snackbar. Navigation
 * happens only when the view model emits NavigateToDashboard, which hands the role to onLogin. The
 * register link calls onRegister directly.
 */
package com.garteren.onroad.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.AuthField

@Composable
fun LoginScreen(
    onLogin: (String) -> Unit,
    onRegister: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel()
) {
    // TextFieldValue.Saver keeps both the text and the cursor selection across configuration
    // changes and process recreation.
    var email by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var password by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    val viewState by viewModel.viewState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The two focus requesters let the email field's Next action move focus to the password field.
    val emailFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, the collector starts once and runs for as long as the screen is composed.
    // Other effect types are ignored.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            if (effect is AuthEffect.NavigateToDashboard) onLogin(effect.role)
        }
    }

    // Keyed on the error, so a new message restarts the effect. showSnackbar suspends until the
    // snackbar goes away, and only then is ErrorDismissed sent so the view model can drop the
    // message. If generalError changes while a snackbar is showing, the effect is cancelled before
    // sending it.
    LaunchedEffect(viewState.generalError) {
        viewState.generalError?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.onEvent(AuthEvent.ErrorDismissed)
        }
    }

    // Email is trimmed before sending, but the password is sent as typed, so any spaces in it are
    // kept.
    val submit = { viewModel.onEvent(AuthEvent.LoginClicked(email.text.trim(), password.text)) }

    // The gradient sits under a transparent Scaffold, so the snackbar host shares the background.
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B1326), Color(0xFF161F35))))) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent
        ) { paddingValues ->
            Column(
                modifier = Modifier.fillMaxSize().padding(paddingValues).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text("Acme Ruta", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = AmberPrimary)
                Text("Inicia sesión para continuar", fontSize = 14.sp, color = Color.White.copy(0.6f))
                Spacer(modifier = Modifier.height(32.dp))

                // isError and supportingText both read the EMAIL entry, so the field turns red
                // exactly when the view model reported a message for it.
                StableAuthTextField(value = email, onValueChange = { email = it }, label = "Correo Electrónico", leadingIcon = Icons.Default.Email, imeAction = ImeAction.Next, focusRequester = emailFocusRequester, onNext = { passwordFocusRequester.requestFocus() }, isError = viewState.fieldErrors.containsKey(AuthField.EMAIL), supportingText = viewState.fieldErrors[AuthField.EMAIL] ?: "")
                Spacer(modifier = Modifier.height(16.dp))
                // Done on the keyboard submits through the same lambda as the button, so both
                // paths send identical input.
                StableAuthTextField(value = password, onValueChange = { password = it }, label = "Contraseña", leadingIcon = Icons.Default.Lock, isPassword = true, isVisible = passwordVisible, onVisibilityToggle = { passwordVisible = !passwordVisible }, imeAction = ImeAction.Done, focusRequester = passwordFocusRequester, onNext = { submit() }, isError = viewState.fieldErrors.containsKey(AuthField.PASSWORD), supportingText = viewState.fieldErrors[AuthField.PASSWORD] ?: "")
                Spacer(modifier = Modifier.height(32.dp))

                // Disabled while loading, so repeated taps do not send a second login during a
                // request.
                Button(
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !viewState.isLoading,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                ) {
                    if (viewState.isLoading) CircularProgressIndicator(color = Color(0xFF0B1326), modifier = Modifier.size(24.dp))
                    else Text("Iniciar Sesión", color = Color(0xFF0B1326), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Spacer(modifier = Modifier.height(24.dp))
                // Goes straight to onRegister without touching the view model or the typed fields.
                TextButton(onClick = onRegister) {
                    Text("¿No tienes cuenta? Regístrate", color = AmberPrimary, fontSize = 14.sp)
                }
            }
        }
    }
}
