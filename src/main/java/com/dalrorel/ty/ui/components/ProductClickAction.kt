/*
 * Click handler for a product in a post: it records the post as viewed, then passes the product's
 * id as text.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostProductInfo
import com.dalrorel.ty.utils.ViewTrackingManager

internal class ProductClickAction(
    private val post: Post,
    private val onProductClick: (String) -> Unit,
    private val product: PostProductInfo
) : () -> Unit {
    override fun invoke() {
        ViewTrackingManager.forceMarkAsViewed(post.id, post.isWrapDesign)
        // pid is turned into a String with toString, so a pid of 42 arrives as "42".
        onProductClick(product.pid.toString())
    }
}
