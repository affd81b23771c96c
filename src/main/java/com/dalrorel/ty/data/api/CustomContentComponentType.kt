/*
 * Maps each component type to its wire string plus a display title and subtitle, and fromRaw turns
 * a raw string back into an entry.
 */
package com.dalrorel.ty.data.api

/** Supported custom content component types. */
enum class CustomContentComponentType(
    val rawValue: String,
    val title: String,
    val subtitle: String,
) {
    CUSTOM_CARDS("custom_cards", "自定义卡片", "上传图片并配置跳转"),
    RECOMMENDED_TRIPS("recommended_trips", "推荐行程", "复用首页推荐行程组件"),
    NEARBY_USERS("nearby_users", "附近的人", "复用首页附近的人组件"),
    GROUP_RECOMMEND("group_recommend", "群聊推荐", "复用群聊推荐组件"),
    VEHICLE_TOOLS("vehicle_tools", "车辆工具", "复用车辆工具组件"),
    MESSAGE_SESSION("message_session", "会话组件", "以消息会话样式插入固定消息");

    companion object {
        /**
         * Null or unmatched strings fall back to CUSTOM_CARDS, so the result is never null;
         * fromRaw("banner") yields CUSTOM_CARDS.
         */
        fun fromRaw(value: String?): CustomContentComponentType =
            entries.firstOrNull { it.rawValue == value } ?: CUSTOM_CARDS
    }
}
