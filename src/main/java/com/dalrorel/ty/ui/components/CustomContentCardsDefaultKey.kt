/*
 * Key function for card lists that yields null for every item.
 */
package com.dalrorel.ty.ui.components

internal object CustomContentCardsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
