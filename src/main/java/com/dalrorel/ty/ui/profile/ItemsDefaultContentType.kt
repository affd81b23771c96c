package com.dalrorel.ty.ui.profile

// Lazy list items have no content type by default.
internal object ItemsDefaultContentType : (Pair<String, String>) -> Any? {
    /**
     * Returning null gives every item the same untyped slot.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Pair<String, String>): Any? = null
}
