package com.garteren.onroad.ui.client

// Key function that maps every item to null.
internal object NullItemKey : (Any) -> Nothing? {
    /**
     * Always returns null, whatever the item is.
     */
    override fun invoke(item: Any): Nothing? = null
}
