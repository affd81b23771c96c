/*
 * Lists the supported external-app targets. Each entry carries the lowercase key used to look it
 * up, plus display text for the UI: a title, a hint and an input placeholder. fromRaw maps stored
 * or user-entered strings back to an entry.
 */
package com.dalrorel.ty.ui.components

enum class UnifiedExternalAppTarget(
    val rawValue: String,
    val title: String,
    val subtitle: String,
    val placeholder: String
) {
    DOUYIN(
        rawValue = "douyin",
        title = "抖音",
        subtitle = "支持粘贴抖音主页链接、抖音分享链接，或直接输入 openId / 用户标识",
        placeholder = "输入抖音链接、分享链接或 openId"
    ),
    XIAOHONGSHU(
        rawValue = "xiaohongshu",
        title = "小红书",
        subtitle = "支持粘贴小红书主页链接、分享链接，或直接输入用户 ID",
        placeholder = "输入小红书链接、分享链接或 userId"
    ),
    TAOBAO(
        rawValue = "taobao",
        title = "淘宝",
        subtitle = "支持粘贴淘宝商品/店铺链接，或直接粘贴淘宝 scheme",
        placeholder = "输入淘宝链接、淘口令落地页或 scheme"
    ),
    JD(
        rawValue = "jd",
        title = "京东",
        subtitle = "支持粘贴京东商品/店铺链接，或直接粘贴京东 scheme",
        placeholder = "输入京东链接、商品链接或 scheme"
    );

    companion object {
        fun fromRaw(rawValue: String?): UnifiedExternalAppTarget? {
            // Trimming and lowercasing make " JD " match "jd". Null, blank or unknown values
            // return null.
            val normalized = rawValue.orEmpty().trim().lowercase()
            return entries.firstOrNull { it.rawValue == normalized }
        }
    }
}
