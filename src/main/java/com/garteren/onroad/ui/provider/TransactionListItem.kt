/*
 * Draws one transaction row inside a lazy list. The index picks a transaction from the list given
 * at construction, and the row is drawn in the wallet's timezone. A 12 dp spacer follows each row
 * to separate it from the next.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.Transaction
import com.garteren.onroad.data.models.WalletResponse

internal class TransactionListItem(
    private val items: List<Transaction>,
    private val wallet: WalletResponse,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must be within items, or this lookup throws.
            val transaction = items[index]
            TransactionItem(transaction = transaction, timezone = wallet.timezone)
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
