package com.garteren.onroad.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta de Colores OnRoad (Hex a Long para Compose)
val AmberPrimary = Color(0xFFF59E0B) // Usado para acentos y botones principales
/**
 * Black text keeps the amber primary buttons readable.
 */
val OnPrimaryText = Color(0xFF000000) // Color de texto para botones ámbar

/**
 * The status bar is painted with this background in OnRoadTheme, so changing it changes the bar
 * too.
 */
val DarkBackground = Color(0xFF0F0F0F) // Fondo principal oscuro
val DarkSurface = Color(0xFF1A1A1A)    // Superficies (tarjetas, diálogos)

val DarkSecondary = Color(0xFF2A2A2A)  // Color secundario oscuro/gris
