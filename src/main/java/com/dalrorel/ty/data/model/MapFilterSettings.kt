package com.dalrorel.ty.data.model

/**
 * 地图图层筛选：是否显示车友、行程地点库，显示哪些服务类型
 */
data class MapFilterSettings(
    val showUsers: Boolean = true,
    val showTripPOI: Boolean = true,
    val selectedServiceTypes: Set<EVServiceType> = emptySet()
)
