/*
 * Turns a per-transaction key lambda into an index-based key lookup.
 */
package com.garteren.onroad.ui.provider

import com.garteren.onroad.data.models.Transaction

private class ItemKeyFunction(
    private val key: (Transaction) -> Any,
    private val items: List<Transaction>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
