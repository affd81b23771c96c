package com.dalrorel.ty.ui.accessories

/** Content type used by LazyColumn item reuse; every row uses the default (null) type. */
internal class ItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup keeps the same bounds check as the key function even though the item is
        // unused.
        items[index]
        return null
    }
}
