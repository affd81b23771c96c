/*
 * Sends behavior-tracking events and fetches behavior statistics through the application's API
 * service. Any unsuccessful response becomes an ApiException carrying its code and message. Single
 * events are flattened to string parameters, and a batch is sent as one JSON string.
 */
package com.dalrorel.ty.data

import com.google.gson.Gson
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.UserBehaviorStats
import com.dalrorel.ty.data.model.ApiException

/**
 * 用户行为追踪API管理器
 */
object BehaviorAPIManager {

    private val apiService = DalrorelApplication.apiService
    private val gson = Gson()

    /**
     * 追踪单个行为事件
     */
    suspend fun trackEvent(event: Map<String, Any?>) {
        val params = buildParams(event)
        val response = apiService.trackBehaviorEvent(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }

    /**
     * 批量追踪行为事件
     */
    suspend fun trackBatchEvents(events: List<Map<String, Any?>>) {
        // An empty batch returns without a network call.
        if (events.isEmpty()) return
        val payload = mapOf("events" to events)
        // The list is wrapped as {"events": [...]} and that JSON becomes the value of an "events"
        // parameter, so [{"a":1}] is sent as events={"events":[{"a":1}]}.
        val params = mapOf("events" to gson.toJson(payload))
        val response = apiService.trackBehaviorEvents(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }

    /**
     * 获取用户行为统计
     * @param days 统计天数（默认7天）
     */
    suspend fun getUserStats(uid: Long, days: Int = 7): UserBehaviorStats {
        val response = apiService.getUserBehaviorStats(uid, days)
        // A successful response with null data also throws.
        return response.data?.takeIf { response.isSuccess }
            ?: throw ApiException(response.code, response.message)
    }

    /**
     * Null values are dropped, booleans become "1" or "0", and maps and lists become JSON. For
     * example, {"x": true, "y": null, "n": 3} gives {"x":"1","n":"3"}.
     */
    private fun buildParams(event: Map<String, Any?>): Map<String, String> {
        return event.mapNotNull { (key, value) ->
            if (value == null) return@mapNotNull null
            when (value) {
                is String -> key to value
                is Number -> key to value.toString()
                is Boolean -> key to if (value) "1" else "0"
                is Map<*, *> -> key to gson.toJson(value)
                is List<*> -> key to gson.toJson(value)
                else -> key to value.toString()
            }
        }.toMap()
    }
}
