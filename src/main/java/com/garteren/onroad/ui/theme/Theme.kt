package com.garteren.onroad.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Definición del Esquema de Colores para Modo Oscuro
private val OnRoadDarkColorScheme = darkColorScheme(
    primary = AmberPrimary,
    onPrimary = OnPrimaryText, // Texto sobre el color primario (Ámbar)
    secondary = DarkSecondary,
    background = DarkBackground, // Fondo principal
    onBackground = Color.White,  // Texto principal sobre el fondo
    surface = DarkSurface,       // Superficies (cards, modales)
    onSurface = Color.White,     // Texto sobre superficies
)

/**
 * Always applies the dark scheme and ignores the system setting, so no light palette is defined.
 */
@Composable
fun OnRoadTheme(
    // En esta app, siempre forzaremos el modo oscuro
    content: @Composable () -> Unit
) {
    val colorScheme = OnRoadDarkColorScheme // Aplicar siempre el modo oscuro

    // Setear el color de la barra de estado para que se vea bien
    val view = LocalView.current
    // Skipped in edit mode, where the preview host does not provide a real Activity window.
    if (!view.isInEditMode) {
        // Runs after every successful composition so the window stays in sync with the scheme.
        SideEffect {
            // The cast fails if the view's context is not an Activity, for example a wrapped
            // context.
            val window = (view.context as Activity).window
            // La barra de estado debe ser del color más oscuro (Background)
            window.statusBarColor = colorScheme.background.toArgb()

            // Asegurar que los iconos de la barra de estado sean claros (ya que el fondo es negro)
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    // Uses the default Material typography; the Typography value from Type.kt is not passed here.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
