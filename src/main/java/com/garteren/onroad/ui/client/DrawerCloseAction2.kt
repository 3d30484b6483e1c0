/*
 * Closes the held drawer when invoked; the call suspends until closing ends.
 */
package com.garteren.onroad.ui.client

import androidx.compose.material3.DrawerState

class DrawerCloseAction2(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
