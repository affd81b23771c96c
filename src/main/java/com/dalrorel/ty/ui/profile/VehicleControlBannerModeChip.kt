/*
 * Private chip options, each pairing a stored raw value with its displayed title.
 */
package com.dalrorel.ty.ui.profile

private enum class VehicleControlBannerModeChip(val rawValue: String, val title: String) {
    DIRECT("direct", "应用页面"),
    DETAIL("detail", "自定义详情"),
    LINK("link", "外部链接")
}
