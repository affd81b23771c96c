/*
 * Wraps waterfall feed items, either posts or product placements, and gives each a string key for
 * the list.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post

sealed interface PostWaterfallEntry {
    val key: String

    data class PostItem(
        val post: Post
    ) : PostWaterfallEntry {
        override val key: String = postItemKey(post)
    }

    data class CustomProductPlacement(
        val placement: CustomContentProductPlacement
    ) : PostWaterfallEntry {
        /**
         * Built from the placement id with a fixed prefix, so it stays the same for the same
         * placement.
         */
        override val key: String = "custom_product_${placement.id}"
    }
}
