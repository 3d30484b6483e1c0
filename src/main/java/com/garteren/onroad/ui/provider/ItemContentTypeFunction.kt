/*
 * Adapts a per-transaction content-type lambda into a function that takes a list index.
 */
package com.garteren.onroad.ui.provider

import com.garteren.onroad.data.models.Transaction

private class ItemContentTypeFunction(
    private val contentType: (Transaction) -> Any?,
    private val items: List<Transaction>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
