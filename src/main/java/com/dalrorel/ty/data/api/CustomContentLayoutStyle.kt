/*
 * Lists the layout styles a content block may use, each pairing a wire value with a Chinese
 * display title.
 */
package com.dalrorel.ty.data.api

enum class CustomContentLayoutStyle(
    val rawValue: String,
    val title: String,
) {
    BANNER("banner", "横幅"),
    MEDIA_TEXT("media_text", "左图右文案"),
    GRID("grid", "网格"),
    LIST("list", "列表");

    companion object {
        /**
         * Matches rawValue exactly, so null, "Banner" or an unknown value all give BANNER.
         */
        fun fromRaw(value: String?): CustomContentLayoutStyle =
            entries.firstOrNull { it.rawValue == value } ?: BANNER
    }
}
