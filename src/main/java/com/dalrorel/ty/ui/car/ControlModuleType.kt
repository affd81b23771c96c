/*
 * Lists the vehicle control modules with the string ids that fromId maps back to them.
 */
package com.dalrorel.ty.ui.car

/**
 * 车辆控制模块类型，使用英文标识
 */
enum class ControlModuleType(val id: String) {
    Trip("Trip"),
    Climate("Climate"),
    Charging("Charging"),
    Advanced("Advanced"),
    VehicleInfo("VehicleInfo");

    companion object {
        fun fromId(id: String): ControlModuleType? {
            // Whitespace is trimmed, then ids match case-insensitively, so " climate " gives
            // Climate; other text is tried against Chinese labels, else null.
            val normalized = id.trim()
            // 兼容大小写与中文值
            return values().firstOrNull { it.id.equals(normalized, ignoreCase = true) }
                ?: when (normalized) {
                    "行程" -> Trip
                    "空调" -> Climate
                    "充电" -> Charging
                    "高级" -> Advanced
                    "车辆信息" -> VehicleInfo
                    else -> null
                }
        }
    }
}
