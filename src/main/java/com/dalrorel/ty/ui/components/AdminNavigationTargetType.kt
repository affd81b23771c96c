/*
 * Maps each navigation target to a stable raw string, a display title and subtitle, and a flag for
 * whether choosing it needs a search for one specific record. fromRaw turns stored raw strings
 * back into targets, trimming the input and returning null for blank or unknown values. The first
 * five entries need that search, and all the rest open a fixed page.
 */
package com.dalrorel.ty.ui.components

enum class AdminNavigationTargetType(
    val rawValue: String,
    val title: String,
    val subtitle: String,
    val requiresEntitySearch: Boolean
) {
    /**
     * Entries whose requiresEntitySearch is true need a chosen record, such as a product, before
     * they can navigate.
     */
    PRODUCT("product", "商品", "搜索后选择商品详情", true),
    GROUPBUY("groupbuy", "团购", "搜索后选择团购详情", true),
    POST("post", "动态", "搜索后选择动态详情", true),
    ACTIVE("active", "活动", "搜索后选择活动详情", true),
    USER("user", "用户", "搜索后选择用户主页", true),
    MY_WALLET("my_wallet", "我的钱包", "打开我的钱包页", false),
    GROUPBUY_HOME("groupbuy_home", "团购首页", "打开首页团购 Tab", false),
    LOCK_CHIME("lock_chime", "锁车音效", "打开锁车音效页", false),
    INVITE_PAGE("invite_page", "邀请页面", "打开邀请页", false),
    WHEEL_CUSTOMIZATION("wheel_customization", "轮毂定制", "打开轮毂定制页", false),
    ACCESSORIES("accessories", "配件页面", "打开配件页", false),
    WRAP_GALLERY("wrap_gallery", "贴膜资源库", "打开贴膜资源库", false),
    VEHICLE_MAP("vehicle_map", "车辆地图", "打开车辆地图", false),
    ACTIVE_LIST("active_list", "活动列表", "打开活动列表页", false),
    JOURNEY_LIST("journey_list", "行程列表", "打开行程列表页", false),
    MESSAGE_SEARCH("message_search", "聊天搜索", "打开聊天搜索页", false),
    GLOBAL_SEARCH("global_search", "全站搜索", "打开全站搜索页", false),
    RADAR("radar", "雷达", "打开雷达页", false),
    VEHICLE_TRIP_DASHBOARD("vehicle_trip_dashboard", "行程与成本", "打开行程与成本页", false),
    VEHICLE_TRIP_HISTORY("vehicle_trip_history", "全部行程", "打开全部行程页", false),
    VEHICLE_CHARGE_DASHBOARD("vehicle_charge_dashboard", "充电详情", "打开充电详情页", false),
    TEAM_LIST("team_list", "群聊列表", "打开群聊列表", false),
    SYSTEM_NOTIFICATIONS("system_notifications", "系统通知", "打开系统通知列表", false),
    ORDER_LIST("order_list", "商城订单", "打开商城订单列表", false),
    GROUP_BUY_ORDERS("group_buy_orders", "团购订单", "打开团购订单列表", false),
    MY_ACTIVE_JOIN_LIST("my_active_join_list", "我的活动报名", "打开我的活动报名列表", false),
    MY_PUBLISHED_ACTIVITIES("my_published_activities", "我的活动", "打开我的活动列表", false),
    MY_TRIP_PLANS("my_trip_plans", "我的行程", "打开我的行程列表", false),
    TRIP_PLAN_NOTIFICATIONS("trip_plan_notifications", "行程通知", "打开行程通知动态", false),
    SETTINGS("settings", "设置", "打开设置页", false),
    DRAFT_LIST("draft_list", "草稿箱", "打开草稿箱", false),
    SCAN_QR("scan_qr", "扫一扫", "打开扫一扫", false),
    FANS_LIST("fans_list", "粉丝列表", "打开粉丝列表", false),
    FOLLOW_LIST("follow_list", "关注列表", "打开关注列表", false),
    INVITE_RANKING("invite_ranking", "邀请排行榜", "打开邀请排行榜", false),
    MY_VISITORS("my_visitors", "我的访客", "打开我的访客", false);

    /**
     * Only LOCK_CHIME yields "sheet"; every other target, including the search-based ones, yields
     * "router".
     */
    val homeModuleActionType: String get() = if (this == LOCK_CHIME) "sheet" else "router"
    /**
     * Prefixes the title with the search word, so PRODUCT gives "搜索商品".
     */
    val searchPlaceholder: String get() = "搜索$title"

    companion object {
        /**
         * Both lists hold every entry in declaration order, so neither module kind excludes any
         * target.
         */
        val homeModuleSupportedTypes: List<AdminNavigationTargetType> = entries
        val detailModuleSupportedTypes: List<AdminNavigationTargetType> = entries

        fun fromRaw(raw: String?): AdminNavigationTargetType? {
            // Null, empty and whitespace-only input return null before any lookup.
            if (raw.isNullOrBlank()) return null
            // The match is exact and case-sensitive after trimming, so " product " maps to PRODUCT
            // but "Product" gives null.
            return entries.firstOrNull { it.rawValue == raw.trim() }
        }
    }
}
