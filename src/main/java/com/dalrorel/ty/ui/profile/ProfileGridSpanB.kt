/*
 * Turns a per-post span function into the index-based span lambda a lazy staggered grid expects,
 * reading the post from items.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.dalrorel.ty.data.model.Post

internal class ProfileGridSpanB(
    private val span: (Post) -> StaggeredGridItemSpan,
    private val items: List<Post>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan =
        span(items[index])
}
