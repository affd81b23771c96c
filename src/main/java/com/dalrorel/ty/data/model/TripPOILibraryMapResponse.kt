package com.dalrorel.ty.data.model

/**
 * 地图可视范围内的行程地点库（GET /api/v1/ai/trip/poi/map 的 data）；尚无调用方读取其字段
 */
class TripPOILibraryMapResponse
