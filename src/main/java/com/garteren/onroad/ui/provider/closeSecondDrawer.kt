/*
 * Suspends the calling coroutine while the given drawer state closes.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.DrawerState

/**
 * Cierra segundo drawer suspendidamente.
 */
private suspend fun closeSecondDrawer(drawerState: DrawerState) {
    drawerState.close()
}
