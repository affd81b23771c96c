/*
 * Adapts a per-post key function to an index-based lookup into items.
 */
package com.dalrorel.ty.ui.car

import com.dalrorel.ty.data.model.Post

private class PostItemKey(
    private val key: (Post) -> Any,
    private val items: List<Post>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
