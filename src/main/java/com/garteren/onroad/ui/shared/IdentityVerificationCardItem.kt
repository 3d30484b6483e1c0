/*
 * Renders the identity verification card for one user as a lazy list entry, invoked like a
 * function inside an item scope, then adds a gap.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.User

class IdentityVerificationCardItem(
    private val user: User,
    private val viewModel: ProfileViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        IdentityVerificationCard(user = user, viewModel = viewModel)
        // The gap is 32 dp, wider than the 24 dp used after the other cards.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
