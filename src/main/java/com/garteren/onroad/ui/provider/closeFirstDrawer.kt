/*
 * Suspends the calling coroutine while the given drawer state closes.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.DrawerState

/**
 * Cierra primer drawer suspendidamente.
 */
private suspend fun closeFirstDrawer(drawerState: DrawerState) {
    drawerState.close()
}
