/*
 * Fixed slot key strings as compile-time constants, one per screen placement, so every caller uses
 * one spelling of each key.
 */
package com.dalrorel.ty.data.api

/**
 * Being const vals, each value is copied into the code that uses it, so changing a value means
 * recompiling every caller.
 */
object CustomContentSlotKeys {
    const val HOME_MODULES_TOP = "home_modules_top"
    const val HOME_MODULES_AREA = "home_modules_area"
    const val ACTIVE_RECOMMENDED_BELOW = "active_recommended_below"
    /** 首页 tab 商品流中第二个 P 位（index=1）。 */
    const val HOME_FEED_PRODUCT_LIST_SECOND = "home_feed_product_list_second"
    const val SHOP_CAROUSEL_BELOW = "shop_carousel_below"
    /** 商城列表中第二个 P 位（index=1）。 */
    const val SHOP_PRODUCT_LIST_SECOND = "shop_product_list_second"
    const val GROUPBUY_HOME_TOP = "groupbuy_home_top"
    const val MESSAGE_TOP = "message_top"
    const val MESSAGE_SESSION_LIST = "message_session_list"
    const val PROFILE_ABOVE_INVITATION = "profile_above_invitation"
    const val VEHICLE_CONTROLS_BELOW_QUICK = "vehicle_controls_below_quick"
    const val NEARBY_MAP_BELOW = "nearby_map_below"
}
