/*
 * Renders the profile summary card as a lazy list entry, wires its change-avatar action to a
 * result launcher owned by the caller, then adds a 24 dp gap.
 */
package com.garteren.onroad.ui.shared

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.User

class ProfileSummaryCardItem(
    private val user: User,
    private val avatarLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileSummaryCard(
            user = user,
            onChangeAvatarClick = { avatarLauncher.launch("image/*") }
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}
