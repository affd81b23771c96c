/*
 * Map apps offered for navigation, each holding the display title shown to users.
 */
package com.dalrorel.ty.ui.trip

enum class TripNavigationApp(val title: String) {
    AMAP("高德地图"),
    BAIDU("百度地图"),
    TENCENT("腾讯地图"),
    GOOGLE("谷歌地图"),
    SYSTEM("系统地图")
}
