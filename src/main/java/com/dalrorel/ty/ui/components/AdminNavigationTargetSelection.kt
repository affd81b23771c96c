/*
 * Translates between an admin's chosen navigation target and the string action pair that home
 * modules and vehicle tool recommendations store. Going forward, the action type comes from the
 * target type and the action value from a fixed per-type string, with an id suffix for detail
 * pages. Going back, fromHomeModuleAction parses a stored value into a selection with display
 * text, or returns null when the value is unknown. The two directions do not round-trip exactly:
 * aliases and missing ids are rewritten to the canonical form.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.VehicleToolRecommendation

/**
 * One selected target: type decides the action strings, id is used only by detail types, and title
 * and subtitle are display text. The factory methods here never set image, so it stays empty
 * unless a caller supplies it.
 */
data class AdminNavigationTargetSelection(
    val type: AdminNavigationTargetType,
    val id: Int? = null,
    val title: String,
    val subtitle: String,
    val image: String = ""
) {
    /**
     * Taken directly from the enum, so the action type depends only on type, never on id.
     */
    val homeModuleActionType: String
        get() = type.homeModuleActionType

    /**
     * This `when` is exhaustive over the enum, so adding a target type fails compilation until a
     * value is added here. A detail type with a null id encodes as id 0, e.g. PRODUCT with id null
     * gives "productDetail:0", which parses back as id 0 rather than null.
     */
    val homeModuleActionValue: String
        get() = when (type) {
            AdminNavigationTargetType.PRODUCT -> "productDetail:${id ?: 0}"
            AdminNavigationTargetType.GROUPBUY -> "groupBuyProductDetail:${id ?: 0}"
            AdminNavigationTargetType.POST -> "postDetail:${id ?: 0}"
            AdminNavigationTargetType.ACTIVE -> "activeDetail:${id ?: 0}"
            AdminNavigationTargetType.USER -> "userDetail:${id ?: 0}"
            AdminNavigationTargetType.MY_WALLET -> "myWallet"
            AdminNavigationTargetType.GROUPBUY_HOME -> "groupBuy"
            AdminNavigationTargetType.LOCK_CHIME -> "lockChime"
            AdminNavigationTargetType.INVITE_PAGE -> "invitePage"
            AdminNavigationTargetType.WHEEL_CUSTOMIZATION -> "wheelCustomization"
            AdminNavigationTargetType.ACCESSORIES -> "accessories"
            AdminNavigationTargetType.WRAP_GALLERY -> "wrapGallery"
            AdminNavigationTargetType.VEHICLE_MAP -> "vehicleMap"
            AdminNavigationTargetType.ACTIVE_LIST -> "activeFeedList"
            AdminNavigationTargetType.JOURNEY_LIST -> "publicTripPlans"
            AdminNavigationTargetType.MESSAGE_SEARCH -> "messageSearch"
            AdminNavigationTargetType.GLOBAL_SEARCH -> "search"
            AdminNavigationTargetType.RADAR -> "radar"
            AdminNavigationTargetType.VEHICLE_TRIP_DASHBOARD -> "vehicleTripDashboard"
            AdminNavigationTargetType.VEHICLE_TRIP_HISTORY -> "vehicleTripHistory"
            AdminNavigationTargetType.VEHICLE_CHARGE_DASHBOARD -> "vehicleChargeDashboard"
            AdminNavigationTargetType.TEAM_LIST -> "teamList"
            AdminNavigationTargetType.SYSTEM_NOTIFICATIONS -> "systemNotifications"
            AdminNavigationTargetType.ORDER_LIST -> "orderList"
            AdminNavigationTargetType.GROUP_BUY_ORDERS -> "groupBuyOrders"
            AdminNavigationTargetType.MY_ACTIVE_JOIN_LIST -> "myActiveJoinList"
            AdminNavigationTargetType.MY_PUBLISHED_ACTIVITIES -> "myPublishedActivities"
            AdminNavigationTargetType.MY_TRIP_PLANS -> "myTripPlans"
            AdminNavigationTargetType.TRIP_PLAN_NOTIFICATIONS -> "tripPlanNotifications"
            AdminNavigationTargetType.SETTINGS -> "settings"
            AdminNavigationTargetType.DRAFT_LIST -> "draftList"
            AdminNavigationTargetType.SCAN_QR -> "scanQR"
            AdminNavigationTargetType.FANS_LIST -> "fansList"
            AdminNavigationTargetType.FOLLOW_LIST -> "followList"
            AdminNavigationTargetType.INVITE_RANKING -> "inviteRanking"
            AdminNavigationTargetType.MY_VISITORS -> "myVisitors"
        }

    /**
     * Returns exactly the shared value, so both action value fields are always written with the
     * same string.
     */
    val homeModuleActionValueAndroid: String
        get() = homeModuleActionValue

    companion object {
        /**
         * Passes the tool's three action fields straight through; the result is null whenever
         * parsing fails.
         */
        fun fromVehicleTool(tool: VehicleToolRecommendation): AdminNavigationTargetSelection? =
            fromHomeModuleAction(tool.actionType, tool.actionValue, tool.actionValueAndroid)

        fun fromHomeModuleAction(
            actionType: String?,
            actionValue: String?,
            actionValueAndroid: String?
        ): AdminNavigationTargetSelection? {
            // The Android value wins unless it is null or blank, then the shared value is used,
            // and if both are missing the result is null. For example, Android "  " with shared
            // "radar" selects "radar". Blankness is checked before trimming, so " radar " is kept
            // here and trimmed below.
            val value = actionValueAndroid?.ifBlank { null }
                ?: actionValue?.ifBlank { null }
                ?: return null

            // Only outer whitespace is removed. In "productDetail: 12", the text after the prefix
            // is " 12", which toIntOrNull rejects, so the method returns null.
            val normalized = value.trim()
            // Matching is case-sensitive. Prefix checks catch detail links; every other entry
            // needs an exact match with the whole string.
            when {
                normalized.startsWith("productDetail:") -> {
                    // A missing or non-numeric id, or one outside Int range, returns null instead
                    // of a selection with no id. A negative number such as "productDetail:-5" is
                    // accepted as id -5.
                    val id = normalized.substringAfter("productDetail:").toIntOrNull() ?: return null
                    return AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.PRODUCT,
                        id = id,
                        title = "商品详情",
                        subtitle = "商品ID: $id"
                    )
                }
                normalized.startsWith("groupBuyProductDetail:") -> {
                    val id = normalized.substringAfter("groupBuyProductDetail:").toIntOrNull() ?: return null
                    return AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.GROUPBUY,
                        id = id,
                        title = "团购详情",
                        subtitle = "团购ID: $id"
                    )
                }
                normalized.startsWith("postDetail:") -> {
                    val id = normalized.substringAfter("postDetail:").toIntOrNull() ?: return null
                    return AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.POST,
                        id = id,
                        title = "动态详情",
                        subtitle = "动态ID: $id"
                    )
                }
                normalized.startsWith("activeDetail:") -> {
                    val id = normalized.substringAfter("activeDetail:").toIntOrNull() ?: return null
                    return AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.ACTIVE,
                        id = id,
                        title = "活动详情",
                        subtitle = "活动ID: $id"
                    )
                }
                normalized.startsWith("userDetail:") -> {
                    val id = normalized.substringAfter("userDetail:").toIntOrNull() ?: return null
                    return AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.USER,
                        id = id,
                        title = "用户主页",
                        subtitle = "UID: $id"
                    )
                }
                // Page targets carry no id, so the selection is built from the type's own title
                // and subtitle.
                normalized == "myWallet" -> {
                    return pageSelection(AdminNavigationTargetType.MY_WALLET)
                }
                // "maintainUpgrade" is an alias. Re-encoding the selection yields "groupBuy", so
                // saving it replaces the alias.
                normalized == "groupBuy" || normalized == "maintainUpgrade" -> {
                    return pageSelection(AdminNavigationTargetType.GROUPBUY_HOME)
                }
                // "lockChime" is accepted only when actionType is "sheet" or "router". Any other
                // type, including null, matches no branch and ends in null.
                normalized == "lockChime" && actionType in listOf("sheet", "router") -> {
                    return pageSelection(AdminNavigationTargetType.LOCK_CHIME)
                }
                normalized == "invitePage" -> return pageSelection(AdminNavigationTargetType.INVITE_PAGE)
                normalized == "wheelCustomization" -> return pageSelection(AdminNavigationTargetType.WHEEL_CUSTOMIZATION)
                normalized == "accessories" -> return pageSelection(AdminNavigationTargetType.ACCESSORIES)
                // "teslaSkin" is an alias that re-encodes as "wrapGallery".
                normalized == "wrapGallery" || normalized == "teslaSkin" -> {
                    return pageSelection(AdminNavigationTargetType.WRAP_GALLERY)
                }
                normalized == "vehicleMap" -> return pageSelection(AdminNavigationTargetType.VEHICLE_MAP)
                normalized == "activeFeedList" -> return pageSelection(AdminNavigationTargetType.ACTIVE_LIST)
                normalized == "publicTripPlans" -> return pageSelection(AdminNavigationTargetType.JOURNEY_LIST)
                normalized == "messageSearch" -> return pageSelection(AdminNavigationTargetType.MESSAGE_SEARCH)
                normalized == "search" -> return pageSelection(AdminNavigationTargetType.GLOBAL_SEARCH)
                normalized == "radar" -> return pageSelection(AdminNavigationTargetType.RADAR)
                normalized == "vehicleTripDashboard" -> return pageSelection(AdminNavigationTargetType.VEHICLE_TRIP_DASHBOARD)
                normalized == "vehicleTripHistory" -> return pageSelection(AdminNavigationTargetType.VEHICLE_TRIP_HISTORY)
                normalized == "vehicleChargeDashboard" -> return pageSelection(AdminNavigationTargetType.VEHICLE_CHARGE_DASHBOARD)
                normalized == "teamList" -> return pageSelection(AdminNavigationTargetType.TEAM_LIST)
                normalized == "systemNotifications" -> return pageSelection(AdminNavigationTargetType.SYSTEM_NOTIFICATIONS)
                normalized == "orderList" -> return pageSelection(AdminNavigationTargetType.ORDER_LIST)
                normalized == "groupBuyOrders" -> return pageSelection(AdminNavigationTargetType.GROUP_BUY_ORDERS)
                normalized == "myActiveJoinList" -> return pageSelection(AdminNavigationTargetType.MY_ACTIVE_JOIN_LIST)
                normalized == "myPublishedActivities" -> return pageSelection(AdminNavigationTargetType.MY_PUBLISHED_ACTIVITIES)
                normalized == "myTripPlans" -> return pageSelection(AdminNavigationTargetType.MY_TRIP_PLANS)
                normalized == "tripPlanNotifications" -> return pageSelection(AdminNavigationTargetType.TRIP_PLAN_NOTIFICATIONS)
                normalized == "settings" -> return pageSelection(AdminNavigationTargetType.SETTINGS)
                normalized == "draftList" -> return pageSelection(AdminNavigationTargetType.DRAFT_LIST)
                normalized == "scanQR" -> return pageSelection(AdminNavigationTargetType.SCAN_QR)
                normalized == "fansList" -> return pageSelection(AdminNavigationTargetType.FANS_LIST)
                normalized == "followList" -> return pageSelection(AdminNavigationTargetType.FOLLOW_LIST)
                normalized == "inviteRanking" -> return pageSelection(AdminNavigationTargetType.INVITE_RANKING)
                normalized == "myVisitors" -> return pageSelection(AdminNavigationTargetType.MY_VISITORS)
            }
            // Reached for any value that no branch matched, e.g. "unknownPage" or a lockChime
            // value with the wrong action type.
            return null
        }

        /**
         * Leaves id null and image empty. For these page types the forward value ignores id, so
         * the missing id does no harm here.
         */
        private fun pageSelection(type: AdminNavigationTargetType): AdminNavigationTargetSelection {
            return AdminNavigationTargetSelection(
                type = type,
                title = type.title,
                subtitle = type.subtitle
            )
        }
    }
}
