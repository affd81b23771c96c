/*
 * Item key function that returns null for every item, whatever is passed.
 */
package com.dalrorel.ty.ui.detail

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(args: Any?): Nothing? = null
}
