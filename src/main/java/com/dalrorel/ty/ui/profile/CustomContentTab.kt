/*
 * Defines three tabs, each carrying its display title.
 */
package com.dalrorel.ty.ui.profile

internal enum class CustomContentTab(
    val title: String,
) {
    Slots("展示位置"),
    Components("组件库"),
    Templates("内置组件"),
}
