/*
 * Enumerates how a group of content scrolls, pairing each wire value with a label.
 */
package com.dalrorel.ty.data.api

enum class CustomContentScrollMode(
    val rawValue: String,
    val title: String,
) {
    NONE("none", "不滚动"),
    HORIZONTAL("horizontal", "横向滚动"),
    CAROUSEL("carousel", "轮播");

    companion object {
        /**
         * Unmatched or null input, including "Carousel", falls back to NONE.
         */
        fun fromRaw(value: String?): CustomContentScrollMode =
            entries.firstOrNull { it.rawValue == value } ?: NONE
    }
}
