package com.dalrorel.ty.data.model

/**
 * 地图全局地点搜索结果；调用方尚未读取其字段
 */
class MapSearchResult
