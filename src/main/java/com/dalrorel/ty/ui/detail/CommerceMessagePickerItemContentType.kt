package com.dalrorel.ty.ui.detail

// Maps a lazy list index to the content type of the item at that position.
class CommerceMessagePickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; contentType may return null, which is passed through
     * unchanged.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
