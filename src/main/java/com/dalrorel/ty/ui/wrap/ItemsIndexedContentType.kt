package com.dalrorel.ty.ui.wrap

// All items share the default (null) content type.
private class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The read keeps the index bounds check, so an index out of range throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
