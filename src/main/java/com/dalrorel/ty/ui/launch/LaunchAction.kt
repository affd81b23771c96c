/*
 * Defines a closed set of launch targets, each carrying one identifier, page name or URL as its
 * single payload.
 */
package com.dalrorel.ty.ui.launch

/**
 * Because the class is sealed, a `when` over these subtypes can be exhaustive without an else
 * branch.
 */
sealed class LaunchAction {
    data class OpenPost(val postId: Long) : LaunchAction()
    data class OpenActive(val activityId: Long) : LaunchAction()
    data class OpenGroupBuy(val groupBuyId: Int) : LaunchAction()
    data class OpenJourney(val planId: Long) : LaunchAction()
    data class OpenProduct(val productId: Long) : LaunchAction()
    data class OpenPage(val page: String) : LaunchAction()
    data class OpenUrl(val url: String) : LaunchAction()
}
