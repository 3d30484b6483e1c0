/*
 * Builds the account sign-up form as a Compose screen that keeps every input in local state and
 * hands it to AuthViewModel only when the user submits. On entry it asks the view model for the
 * country list and listens for its effects, passing a dashboard navigation effect to
 * onRegisterSuccess with the role. The view model's viewState drives loading, field-level error
 * messages, the country options and a general error that is shown once in a snackbar and then
 * cleared. A local validity check decides whether the submit button and the keyboard's Done key
 * may send RegisterClicked.
 */
package com.garteren.onroad.ui.auth

import android.util.Patterns
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.AuthField

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onRegisterSuccess: (String) -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel()
) {
    // Text inputs are held as TextFieldValue so cursor and selection survive recomposition, and
    // TextFieldValue.Saver lets them also be restored after the activity is recreated.
    var name by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var email by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var password by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var confirmPassword by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // The two visibility flags are independent, so revealing one password field leaves the other
    // masked.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var confirmPasswordVisible by rememberSaveable { mutableStateOf(false) }
    var referredByEmail by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Role is a plain string. Only "client" and "provider" are ever assigned here, and it goes
    // into RegisterClicked unchanged.
    var role by rememberSaveable { mutableStateOf("client") }
    // Unlike the text fields, the chosen country and the menu's open flag use plain remember. They
    // persist across recomposition but reset to null and closed when the activity is recreated,
    // which leaves isFormValid false until a country is picked again.
    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }
    var countryExpanded by remember { mutableStateOf(false) }

    // collectAsState recomposes the screen whenever viewState emits. Loading, field errors,
    // countries and the general error are all read from this one snapshot.
    val viewState by viewModel.viewState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val haptic = LocalHapticFeedback.current
    val uriHandler = LocalUriHandler.current
    val scrollState = rememberScrollState()

    // One FocusRequester per text field lets each field's onNext move focus in the order name,
    // email, referral, password, confirmation.
    val nameFocusRequester = remember { FocusRequester() }
    val emailFocusRequester = remember { FocusRequester() }
    val referredFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val confirmFocusRequester = remember { FocusRequester() }

    // An empty email counts as well-formed so no format error appears before typing, and emptiness
    // is rejected separately in isFormValid. The value is recomputed only when the email
    // TextFieldValue changes.
    val isEmailFormatValid = remember(email) { email.text.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email.text).matches() }
    // Likewise an empty confirmation counts as matching. With password "abc" and confirmation "",
    // passwordsMatch is true and no mismatch message shows, yet the form stays invalid because the
    // confirmation is empty. Typing "ab" into the confirmation makes it false.
    val passwordsMatch = remember(password, confirmPassword) { confirmPassword.text.isEmpty() || password.text == confirmPassword.text }
    // This is the client-side gate for the button and the keyboard's Done. Every required field
    // must be non-empty, the email format and the password match must pass, the terms must be
    // accepted, and a country must be chosen. The referral email is not required.
    val isFormValid = name.text.isNotEmpty() && isEmailFormatValid && email.text.isNotEmpty() && password.text.isNotEmpty() && passwordsMatch && confirmPassword.text.isNotEmpty() && acceptedTerms && selectedCountry != null

    // Keyed on Unit, this runs once each time the screen enters composition. fetchCountries is
    // called first, then collect keeps this coroutine running until the screen leaves composition
    // or the flow ends. Effects other than NavigateToDashboard are ignored here.
    LaunchedEffect(Unit) {
        viewModel.fetchCountries()
        // A registration ends in NavigateToDashboard with the role the account was created with.
        viewModel.effects.collect { effect ->
            if (effect is AuthEffect.NavigateToDashboard) onRegisterSuccess(effect.role)
        }
    }

    // Keyed on the error text, so a new message restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed or its long duration runs out, and only then is ErrorDismissed
    // sent to clear it. If a different error arrives meanwhile, the running effect is cancelled
    // before its ErrorDismissed is sent and the new message is shown instead. A null error does
    // nothing.
    LaunchedEffect(viewState.generalError) {
        viewState.generalError?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Long)
            viewModel.onEvent(AuthEvent.ErrorDismissed)
        }
    }

    // Sends the current field texts as they are, with no trimming. countryId is nullable here, but
    // both callers run only when isFormValid holds, which requires a country. A blank referral
    // email, including one of only spaces, is sent as null rather than as text.
    val submit = {
        viewModel.onEvent(
            AuthEvent.RegisterClicked(
                name = name.text,
                email = email.text,
                password = password.text,
                role = role,
                countryId = selectedCountry?.id,
                referredByEmail = referredByEmail.text.takeIf { it.isNotBlank() }
            )
        )
    }

    // The gradient sits behind a transparent Scaffold, so it shows through while the Scaffold
    // still places the snackbar host.
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0B1326), Color(0xFF161F35))))) {
        // Inside, verticalScroll is applied before both paddings, so the Scaffold insets and the
        // 24 dp margin belong to the scrolled content and move with it.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent
        ) { paddingValues ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(paddingValues).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                Text("Crear Cuenta", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text("Únete a Acme Ruta", fontSize = 14.sp, color = Color.White.copy(0.6f))
                Spacer(modifier = Modifier.height(32.dp))

                // Name errors come only from the view model's fieldErrors, and with no NAME entry
                // the supporting text is empty.
                StableAuthTextField(value = name, onValueChange = { name = it }, label = "Nombre Completo", leadingIcon = Icons.Default.Person, imeAction = ImeAction.Next, focusRequester = nameFocusRequester, onNext = { emailFocusRequester.requestFocus() }, isError = viewState.fieldErrors.containsKey(AuthField.NAME), supportingText = viewState.fieldErrors[AuthField.NAME] ?: "")
                Spacer(modifier = Modifier.height(16.dp))
                
                // The email field is flagged either by a view model error or by a failed local
                // format check on non-empty text. The message prefers the view model's: for "ana@"
                // with no EMAIL entry the local format message shows, but once fieldErrors holds
                // EMAIL its text replaces it.
                val emailError = viewState.fieldErrors.containsKey(AuthField.EMAIL) || (email.text.isNotEmpty() && !isEmailFormatValid)
                val emailErrorMsg = if (emailError && !viewState.fieldErrors.containsKey(AuthField.EMAIL)) "Formato de email inválido" else viewState.fieldErrors[AuthField.EMAIL] ?: ""
                StableAuthTextField(value = email, onValueChange = { email = it }, label = "Correo Electrónico", leadingIcon = Icons.Default.Email, imeAction = ImeAction.Next, focusRequester = emailFocusRequester, onNext = { referredFocusRequester.requestFocus() }, isError = emailError, supportingText = emailErrorMsg)
                Spacer(modifier = Modifier.height(16.dp))

                // The expansion flag is toggled here rather than set from the callback argument.
                // The selected Country object comes straight from viewState.countries; picking one
                // closes the menu.
                ExposedDropdownMenuBox(expanded = countryExpanded, onExpandedChange = { countryExpanded = !countryExpanded }, modifier = Modifier.fillMaxWidth()) { CountryDropdownContent(selectedCountry = selectedCountry, expanded = countryExpanded, countries = viewState.countries, onCountrySelected = { selectedCountry = it; countryExpanded = false }) }
                Spacer(modifier = Modifier.height(16.dp))

                // The optional referral field never shows an error and is not format-checked
                // before submit.
                StableAuthTextField(value = referredByEmail, onValueChange = { referredByEmail = it }, label = "Email Referido (Opcional)", leadingIcon = Icons.Default.PersonAdd, imeAction = ImeAction.Next, focusRequester = referredFocusRequester, onNext = { passwordFocusRequester.requestFocus() }, isError = false, supportingText = "")
                Spacer(modifier = Modifier.height(16.dp))

                // Only view model errors mark the password field; the mismatch message belongs to
                // the confirmation field below.
                StableAuthTextField(value = password, onValueChange = { password = it }, label = "Contraseña", leadingIcon = Icons.Default.Lock, isPassword = true, isVisible = passwordVisible, onVisibilityToggle = { passwordVisible = !passwordVisible }, imeAction = ImeAction.Next, focusRequester = passwordFocusRequester, onNext = { confirmFocusRequester.requestFocus() }, isError = viewState.fieldErrors.containsKey(AuthField.PASSWORD), supportingText = viewState.fieldErrors[AuthField.PASSWORD] ?: "")
                Spacer(modifier = Modifier.height(16.dp))

                // Done on the last field submits through the button's enabled check.
                StableAuthTextField(value = confirmPassword, onValueChange = { confirmPassword = it }, label = "Confirmar Contraseña", leadingIcon = Icons.Default.Lock, isPassword = true, isVisible = confirmPasswordVisible, onVisibilityToggle = { confirmPasswordVisible = !confirmPasswordVisible }, imeAction = ImeAction.Done, focusRequester = confirmFocusRequester, onNext = { if (!viewState.isLoading && isFormValid) submit() }, isError = !passwordsMatch, supportingText = if (!passwordsMatch) "Las contraseñas no coinciden" else "")
                Spacer(modifier = Modifier.height(24.dp))
                
                Text("Quiero ser:", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Start))
                Spacer(modifier = Modifier.height(12.dp))
                
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Each card sets role and gives a light haptic tick. Tapping the card that is
                    // already selected just repeats the same assignment.
                    RoleOptionCard(label = "Cliente", selected = role == "client", onClick = { role = "client"; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, modifier = Modifier.weight(1f))
                    RoleOptionCard(label = "Proveedor", selected = role == "provider", onClick = { role = "provider"; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }, modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.height(24.dp))

                // T&C Checkbox con Links Funcionales
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only the box toggles acceptance. Tapping the sentence beside it can open
                    // links but never changes acceptedTerms.
                    Checkbox(
                        checked = acceptedTerms, 
                        onCheckedChange = { acceptedTerms = it },
                        colors = CheckboxDefaults.colors(checkedColor = AmberPrimary, uncheckedColor = Color.Gray, checkmarkColor = Color(0xFF0B1326))
                    )
                    
                    // Each link span gets both a tagged string annotation and a style. The two pop
                    // calls close the style first and then the annotation, so both cover exactly
                    // the link words.
                    val annotatedString = buildAnnotatedString {
                        append("He leído y acepto los ")
                        pushStringAnnotation(tag = "terms", annotation = "https://app.example/terms")
                        pushStyle(SpanStyle(color = AmberPrimary, fontWeight = FontWeight.Bold))
                        append("Términos y Condiciones")
                        pop()
                        pop()
                        append(" y la ")
                        pushStringAnnotation(tag = "privacy", annotation = "https://app.example/privacy")
                        pushStyle(SpanStyle(color = AmberPrimary, fontWeight = FontWeight.Bold))
                        append("Política de Privacidad")
                        pop()
                        pop()
                        append(" de Acme Ruta.")
                    }

                    // The tap offset is looked up as a zero-length range, which returns
                    // annotations whose span covers that character. A tap on plain text matches
                    // neither tag and opens nothing, and the two spans do not overlap, so at most
                    // one link opens per tap.
                    ClickableText(
                        text = annotatedString,
                        style = TextStyle(color = Color.White.copy(0.8f), fontSize = 12.sp),
                        onClick = { offset ->
                            annotatedString.getStringAnnotations(tag = "terms", start = offset, end = offset).firstOrNull()?.let {
                                uriHandler.openUri(it.item)
                            }
                            annotatedString.getStringAnnotations(tag = "privacy", start = offset, end = offset).firstOrNull()?.let {
                                uriHandler.openUri(it.item)
                            }
                        }
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))

                // This interaction source is handed to the Button, so isPressed follows the
                // button's own press state. The scale animates to 0.95 while pressed and back to
                // 1, and graphicsLayer scales only the drawing, so layout and neighbouring views
                // do not move.
                val interactionSource = remember { MutableInteractionSource() }
                val isPressed by interactionSource.collectIsPressedAsState()
                val btnScale by animateFloatAsState(targetValue = if (isPressed) 0.95f else 1f, label = "btnScale")

                // enabled uses the same condition as the Done action, so no new request can be
                // sent while one is loading or while the form is invalid.
                Button(
                    onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); submit() },
                    modifier = Modifier.fillMaxWidth().height(56.dp).graphicsLayer(scaleX = btnScale, scaleY = btnScale),
                    enabled = !viewState.isLoading && isFormValid,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary, disabledContainerColor = Color(0xFF472000).copy(alpha = 0.5f)),
                    interactionSource = interactionSource
                ) {
                    RegisterButtonContent(viewState = viewState, role = role)
                }

                Spacer(modifier = Modifier.height(24.dp))
                // Going back only calls onNavigateBack and sends no event to the view model.
                TextButton(onClick = onNavigateBack) { RegisterLoginLink() }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
