package com.garteren.onroad.ui.client

// Default key for the reviews items() block: every item maps to null.
internal object NullItemKey : (Any) -> Nothing? {
    /**
     * Always returns null, whatever the item is.
     */
    override fun invoke(item: Any): Nothing? = null
}
