/*
 * Holds paired light and dark Compose colors for each UI role as fixed members of one object,
 * written as 0xAARRGGBB with full alpha. Nothing here picks a member by theme mode; the caller
 * chooses the Light or Dark value itself.
 */
package com.dalrorel.ty.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 主题颜色（浅色/深色两套）
 */
object AppTheme {
    /**
     * 品牌主色
     */
    val brandPrimaryLight = Color(0xFF101010) // 浅色主题品牌主色
    /**
     * The dark brand color is the light font color (white), and the light brand color matches
     * bgDark and fontLight.
     */
    val brandPrimaryDark = Color(0xFFFFFFFF)   // 深色主题品牌主色
    
    /**
     * 背景色
     */
    val bgLight = Color(0xFFF2F2F7)    // 浅色主题背景色
    val bgDark = Color(0xFF101010)     // 深色主题背景色
    
    /**
     * 次级背景色
     */
    val bgsLight = Color(0xFFFFFFFF)   // 浅色主题次级背景色
    /**
     * The same dark grey as btDark, surfaceDark and tabColorDark.
     */
    val bgsDark = Color(0xFF1A1A1A)   // 深色主题次级背景色
    
    /**
     * 第三级背景色
     */
    val bgtLight = Color(0xFFFFFFFF)   // 浅色主题第三级背景色
    /**
     * Matches btsDark and tabDark, so the dark background and button tiers step through the same
     * greys.
     */
    val bgtDark = Color(0xFF262626)   // 深色主题第三级背景色
    
    /**
     * 第四级背景色
     */
    val bgfLight = Color(0xFFF2F2F7)   // 浅色主题第四级背景色
    /**
     * Matches bttDark, the lightest grey in the dark tiers.
     */
    val bgfDark = Color(0xFF363636)   // 深色主题第四级背景色
    
    /**
     * 字体主色
     */
    val fontLight = Color(0xFF101010)  // 浅色主题字体主色
    val fontDark = Color(0xFFFFFFFF)   // 深色主题字体主色
    
    /**
     * 次要字体色
     */
    val fontSecondaryLight = Color(0xFF777777)   // 浅色主题次要字体色
    /**
     * Identical in both modes, so switching theme leaves secondary text unchanged.
     */
    val fontSecondaryDark = Color(0xFF777777)    // 深色主题次要字体色
    
    /**
     * 按钮色
     */
    val btLight = Color(0xFFFFFFFF)   // 浅色主题按钮色
    val btDark = Color(0xFF1A1A1A)   // 深色主题按钮色
    /**
     * Second and third button tiers follow the same light/dark pairing as btLight and btDark.
     */
    val btsLight = Color(0xFFFAFAFA)
    val btsDark = Color(0xFF262626)
    val bttLight = Color(0xFFFFFFFF)
    val bttDark = Color(0xFF363636)
    
    /**
     * 卡片背景色
     */
    val surfaceLight = Color(0xFFFFFFFF)
    val surfaceDark = Color(0xFF1A1A1A)
    
    /**
     * 店铺背景色
     */
    val shopBgLight = Color(0xFFF2F2F7)
    val shopBgDark = Color(0xFF101010)
    
    /**
     * 主页标签栏颜色
     */
    val tabColorLight = Color(0xFFF2F2F7)
    val tabColorDark = Color(0xFF1A1A1A)
    
    /**
     * 特友会标签栏颜色
     */
    val tabLight = Color(0xFFF5F5F5)
    val tabDark = Color(0xFF262626)
    
    /**
     * 聊天背景色
     */
    val chatBgDark = Color(0xFF212121)  // #212121 深色模式
    /**
     * This pair is declared dark first, unlike the other pairs.
     */
    val chatBgLight = Color(0xFFF2F2F2) // #F2F2F2 浅色模式
    
    /**
     * Logo 颜色
     */
    val logoColor = Color(0xFFA40001) // #A40001
}
