package com.dalrorel.ty.data.model

/**
 * 地图全局地点搜索结果（高德地点检索的一条）
 */
data class MapSearchResult(
    val id: String,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    /** 距搜索中心的距离（米） */
    val distanceMeters: Int,
)
