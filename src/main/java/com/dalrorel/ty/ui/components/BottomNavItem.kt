/*
 * Defines five bottom navigation tabs, each pairing a Chinese label with a drawable icon resource.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.R

enum class BottomNavItem(val title: String, val iconRes: Int) {
    HOME("首页", R.drawable.ic_tab_home),
    CAR("资产", R.drawable.ic_tab_wallet),
    PUBLISH("创作", R.drawable.ic_tab_add),
    MESSAGE("聊天", R.drawable.ic_tab_chat),
    PROFILE("我的", R.drawable.ic_tab_my)
}
