/*
 * Defines a closed set of navigation destinations. Singleton objects need no data, while data
 * classes carry the identifier, page name, code or token that the destination needs. Because the
 * class is sealed, a when over PushRoute can cover every case without an else branch.
 */
package com.dalrorel.ty.push

sealed class PushRoute {
    object OpenMessageSearch : PushRoute()
    data class OpenChat(val chat: PushChatRoute) : PushRoute()
    data class OpenOrder(val orderId: String) : PushRoute()
    data class OpenProduct(val productId: Long) : PushRoute()
    data class OpenHomePage(val page: String) : PushRoute()
    object OpenCarTab : PushRoute()
    object OpenMessageTab : PushRoute()
    data class OpenCarPage(val page: String) : PushRoute()
    data class OpenProfilePage(val page: String) : PushRoute()
    data class OpenPost(val postId: Long) : PushRoute()
    data class OpenActive(val activityId: Long) : PushRoute()
    data class OpenGroupBuy(val groupBuyId: Int) : PushRoute()
    data class OpenGroupBuyOrder(val orderId: String) : PushRoute()
    data class OpenInvite(val code: String) : PushRoute()
    data class OpenJourney(val planId: Long) : PushRoute()
    data class OpenJourneyCollaboration(
        val token: String
    ) : PushRoute()
    data class OpenNotification(val action: Int) : PushRoute()
    /**
     * Carries both identifiers as one request object rather than as separate fields.
     */
    data class OpenSystemNotificationDetail(
        val request: SystemNotificationOpenRequest
    ) : PushRoute()
    /**
     * Omitting the argument leaves filter null, so OpenSystemMessages() compares equal to
     * OpenSystemMessages(null).
     */
    data class OpenSystemMessages(val filter: String? = null) : PushRoute()
}
