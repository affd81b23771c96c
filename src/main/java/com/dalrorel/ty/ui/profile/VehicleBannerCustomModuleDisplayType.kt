/*
 * Maps raw display-type strings to enum entries that carry a display title.
 */
package com.dalrorel.ty.ui.profile

private enum class VehicleBannerCustomModuleDisplayType(
    val rawValue: String,
    val title: String
) {
    TEXT("text", "文字"),
    IMAGE("image", "图片"),
    MIXED("mixed", "图文"),
    DETAIL("detail", "详情页");

    companion object {
        /**
         * A null or unmatched value falls back to MIXED.
         */
        fun from(raw: String?): VehicleBannerCustomModuleDisplayType =
            entries.firstOrNull { it.rawValue == raw } ?: MIXED
    }
}
