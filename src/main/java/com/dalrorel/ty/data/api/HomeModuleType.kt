/*
 * Names the home screen module kinds by string id; fromRaw maps an id back to its kind, giving
 * null for blank or unknown ids.
 */
package com.dalrorel.ty.data.api

/** 首页模块类型，[rawValue] 为其字符串标识 */
enum class HomeModuleType(val rawValue: String) {
    RecommendedTrips("recommended_trips"),
    NearbyUsers("nearby_users"),
    GroupRecommend("group_recommend"),
    VehicleTools("vehicle_tools");

    companion object {
        fun fromRaw(value: String?): HomeModuleType? {
            if (value.isNullOrBlank()) return null
            return entries.find { it.rawValue == value }
        }
    }
}
