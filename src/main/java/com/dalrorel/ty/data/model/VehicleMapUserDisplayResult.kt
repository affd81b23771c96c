package com.dalrorel.ty.data.model

/**
 * 地图可视范围内的车辆用户展示数据（GET /api/v1/ai/map/vehicle-user-display 的 data）；尚无调用方读取其字段
 */
class VehicleMapUserDisplayResult
