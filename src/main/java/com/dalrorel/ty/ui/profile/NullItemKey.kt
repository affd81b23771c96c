/*
 * Returns null for any item, null included, ignoring its input.
 */
package com.dalrorel.ty.ui.profile

private class NullItemKey : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? = null
}
