/*
 * Banner open modes, each with a stored raw value and a display title.
 */
package com.dalrorel.ty.ui.profile

enum class VehicleControlBannerOpenMode(val rawValue: String, val title: String) {
    DIRECT("direct", "应用页面"),
    DETAIL("detail", "自定义详情"),
    LINK("link", "外部链接");

    companion object {
        fun from(raw: String): VehicleControlBannerOpenMode {
            // Matching is exact and case-sensitive, and any unmatched raw value falls back to
            // DIRECT rather than throwing.
            return entries.firstOrNull { it.rawValue == raw } ?: DIRECT
        }
    }
}
