package com.dalrorel.ty.ui.profile

// Default content type for list items: none.
private object AppVersionUpdateItemsDefault : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves all items with the same, absent content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
