package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.model.Post

private class PostItemContentType(
    private val items: List<Post>
) : (Int) -> Any? {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Still indexes items, so an out-of-range index throws instead of returning null.
        items[index]
        return null
    }
}
