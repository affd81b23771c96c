package com.dalrorel.ty.ui.active

// Default content type for list items: always null.
public object MyActiveJoinListItemsDefault1 : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
