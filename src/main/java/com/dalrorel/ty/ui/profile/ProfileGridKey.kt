/*
 * Turns a per-post key function into the grid's index-based key lambda.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.model.Post

internal class ProfileGridKey(
    private val key: (Post) -> Any,
    private val items: List<Post>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
