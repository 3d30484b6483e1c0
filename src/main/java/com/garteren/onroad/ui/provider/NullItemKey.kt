/*
 * Function object that ignores its argument and yields null for any item.
 */
package com.garteren.onroad.ui.provider

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
