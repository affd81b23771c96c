package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.model.Post

internal class ProfileGridTypeC(
    private val items: List<Post>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing first makes an out-of-range index throw, just as the key lambda does.
        items[index]
        // Items share no content type
        return null
    }
}
