/*
 * Each type pairs a display label with a search keyword; only Maintenance's two differ.
 */
package com.dalrorel.ty.data.model

/**
 * 充电站、养护改装、停车场等服务类型
 */
enum class EVServiceType(val label: String, val keyword: String) {
    Charging("充电站", "充电站"),
    Maintenance("养护改装", "汽车维修"),
    Parking("停车场", "停车场")
}
