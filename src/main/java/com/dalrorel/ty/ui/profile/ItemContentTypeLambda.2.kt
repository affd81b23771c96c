package com.dalrorel.ty.ui.profile

private class ItemContentTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type is given; the item is only looked up by index.
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index, though the result is unused.
        items[index]
        return null
    }
}
