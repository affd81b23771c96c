/*
 * Lists individual behavior events, each with a dotted string value whose part before the dot
 * equals a BehaviorEventCategory value. For example, SocialChatSend is "social.chat_send", which
 * falls under Social. Nothing in code links the two enums, so this prefix match holds only while
 * both lists are edited together.
 */
package com.dalrorel.ty.utils

enum class BehaviorEventType(val value: String) {
    UserRegister("user.register"),
    UserLogin("user.login"),
    UserProfileUpdate("user.profile_update"),
    UserVerify("user.verify"),
    SocialInvite("social.invite"),
    SocialGroupCreate("social.group_create"),
    SocialGroupJoin("social.group_join"),
    SocialChatSend("social.chat_send"),
    SocialPostCreate("social.post_create"),
    SocialPostLike("social.post_like"),
    SocialComment("social.comment"),
    PurchaseProductView("purchase.product_view"),
    PurchaseProductBuy("purchase.product_buy"),
    PurchaseGroupbuyView("purchase.groupbuy_view"),
    PurchaseGroupbuyJoin("purchase.groupbuy_join"),
    PurchaseOrderCreate("purchase.order_create"),
    PurchaseOrderPay("purchase.order_pay"),
    FeatureLockChime("feature.lock_chime"),
    FeatureWheelCustom("feature.wheel_custom"),
    FeatureMapView("feature.map_view"),
    FeatureVehicleControl("feature.vehicle_control"),
    FeatureTeslaBind("feature.tesla_bind"),
    BrowseSearch("browse.search"),
    BrowsePageView("browse.page_view"),
    BrowseNearbyView("browse.nearby_view"),
    BrowseFeedScroll("browse.feed_scroll")
}
