/*
 * Key function for detail lists that yields null for every item.
 */
package com.dalrorel.ty.ui.components

internal object CustomContentDetailDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
