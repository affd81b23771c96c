/*
 * Click handler for a group-buy product in a post: it records the post as viewed, then passes the
 * product's gpid to the callback.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostGroupBuyProductInfo
import com.dalrorel.ty.utils.ViewTrackingManager

internal class GroupBuyClickAction(
    private val post: Post,
    private val onGroupBuyClick: (Int) -> Unit,
    private val groupBuy: PostGroupBuyProductInfo
) : () -> Unit {
    override fun invoke() {
        // The post id and wrap-design flag are passed here, not the product's.
        ViewTrackingManager.forceMarkAsViewed(post.id, post.isWrapDesign)
        onGroupBuyClick(groupBuy.gpid)
    }
}
