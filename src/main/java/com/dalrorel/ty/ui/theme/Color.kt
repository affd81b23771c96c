package com.dalrorel.ty.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 主题颜色
 */

// ========== 品牌颜色 ==========
val BrandPrimary = Color(0xFF007AFF)        // 品牌主色（蓝色）
val BrandSecondary = Color(0xFF34C759)      // 品牌次色（绿色）
val BrandAccent = Color(0xFFFF9500)         // 品牌强调色（橙色）

// ========== 背景颜色 ==========
val Bg = Color(0xFFFFFFFF)                  // 背景色（浅色主题白色）
val Bgs = Color(0xFFFAFAFA)                 // 背景次级色（浅色主题）
/**
 * Bgt is dark grey even though labelled light theme, unlike its neighbours.
 */
val Bgt = Color(0xFF262626)                // 背景第三级色（浅色主题）
val Bgf = Color(0xFFFAFAFA)                 // 背景第四级色（浅色主题）

val BgDark = Color(0xFF101010)              // 背景色（深色主题）
val BgsDark = Color(0xFF1A1A1A)             // 背景次级色（深色主题）
val BgtDark = Color(0xFF262626)            // 背景第三级色（深色主题）
val BgfDark = Color(0xFF1A1A1A)             // 背景第四级色（深色主题）

// ========== 字体颜色 ==========
val Font = Color(0xFF131313)                // 字体主色（浅色主题）
val Fonts = Color(0xFF777777)              // 字体次要色（浅色主题）
val Fontt = Color(0xFF777777)              // 字体第三级色（浅色主题）
/**
 * Fontf is white, meant for text on dark or colored fills; TextWhite aliases it.
 */
val Fontf = Color(0xFFFFFFFF)               // 字体第四级色（浅色主题）

val FontDark = Color(0xFFFFFFFF)            // 字体主色（深色主题）

// ========== 按钮颜色 ==========
val Bt = Color(0xFFFFFFFF)                  // 按钮色（浅色主题白色）
val Bts = Color(0xFFFAFAFA)                // 按钮次级色（浅色主题）
/**
 * Btt and Btf are mid and dark greys, not lighter steps of Bt.
 */
val Btt = Color(0xFF777777)                 // 按钮第三级色（浅色主题）
val Btf = Color(0xFF363636)                 // 按钮第四级色（浅色主题）

// ========== 状态颜色 ==========
val Success = Color(0xFF34C759)             // 成功（绿色）
val Warning = Color(0xFFFF9500)             // 警告（橙色）
val Error = Color(0xFFFF3B30)              // 错误（红色）
val Info = Color(0xFF007AFF)                // 信息（蓝色）

// ========== 聊天颜色 ==========
val ChatBackground = Color(0xFFF2F2F2)      // #F2F2F2 - 聊天页面浅色背景
val ChatBackgroundDark = Color(0xFF212121)  // #212121 - 聊天页面深色背景

// ========== 店铺颜色 ==========
val ShopBackground = Color(0xFFF2F2F7)      // #F2F2F7 - 店铺页面浅色背景

// ========== 主页标签栏颜色 ==========
val TabColor = Color(0xFFF2F2F7)            // #F2F2F7 - 主页标签栏浅色背景
val Tab = Color(0xFFF5F5F5)                 // #F5F5F5 - 特友会标签栏浅色背景

// ========== Logo 颜色 ==========
val LogoColor = Color(0xFFA40001)           // #A40001 - Logo 颜色

val UnreadNotificationBackground = Color(0xFFF0F8FF) // #F0F8FF - 未读通知背景色
/**
 * Same blue as BrandPrimary and Info, but declared separately, so it will not follow a change to
 * those.
 */
val UnreadNotificationBorder = Color(0xFF007AFF)      // #007AFF - 未读通知边框色

// ========== 分隔线 ==========
val Divider = Color(0xFFE5E5EA)             // 分隔线颜色
val Border = Color(0xFFE0E0E0)              // 边框颜色

// ============== 别名 ==============

// 品牌色别名
val DalrorelBlue = BrandPrimary
val DalrorelGreen = BrandSecondary
val DalrorelOrange = BrandAccent
/**
 * DalrorelRed points at the error red, so changing Error also changes every brand red use.
 */
val DalrorelRed = Error

// 文本颜色别名
val TextPrimary = Font
/**
 * Aliases hold the same value as their source; editing Fonts changes TextSecondary as well.
 */
val TextSecondary = Fonts
val TextTertiary = Fontt
val TextWhite = Fontf

// 背景/表面别名
val Background = Bg
/**
 * Surface and CardBackground are literal white rather than aliases of Bg, so changing Bg leaves
 * them white.
 */
val Surface = Color.White  // 白色表面
val CardBackground = Color.White  // 卡片背景也使用白色
