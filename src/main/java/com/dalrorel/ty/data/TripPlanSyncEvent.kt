package com.dalrorel.ty.data

/**
 * 行程计划同步事件
 *
 * @param planId 计划ID
 * @param action 动作
 */
data class TripPlanSyncEvent(
    val planId: Long,
    val action: String,
)
