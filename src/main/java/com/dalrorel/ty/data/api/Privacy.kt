/*
 * Three privacy levels, each pairing a numeric value with display title and description.
 */
package com.dalrorel.ty.data.api

enum class Privacy(val value: Int, val title: String, val description: String) {
    PUBLIC(0, "公开", "所有人可见"),
    FRIENDS(1, "好友", "仅好友可见"),
    PRIVATE(2, "私密", "仅自己可见");
}
