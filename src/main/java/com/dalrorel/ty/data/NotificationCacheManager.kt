/*
 * Keeps notification lists per user and per action in an in-memory map and persists them as JSON
 * in SharedPreferences. saveCache trims the list, updates memory at once, and delays the disk
 * write by one second per key. A later save for the same key cancels the pending write, so only
 * the newest list reaches storage. loadCache prefers memory and otherwise parses the stored JSON
 * and puts it into memory. Both methods do nothing without a current user id.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.NotificationItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 通知缓存管理器（持久化）
 */
object NotificationCacheManager {
    private const val PREF_NAME = "notification_cache"
    private const val SAVE_DELAY_MS = 1000L
    private const val CACHE_KEY_PREFIX = "com.dalrorel.notification.cache"
    /**
     * Longer lists keep only their first 50 items, so 80 incoming items are stored as indices 0 to
     * 49.
     */
    private const val MAX_CACHE_ITEMS = 50

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Tracks the pending write for each key so that a newer save can cancel it.
     */
    private val saveJobs = mutableMapOf<String, Job>()
    private val memoryCache = mutableMapOf<String, List<NotificationItem>>()

    private fun prefs(): SharedPreferences {
        return DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 保存通知列表到缓存
     */
    fun saveCache(action: Int, notifications: List<NotificationItem>) {
        val userId = UserSession.getCurrentUserId() ?: return
        // Combining user id and action keeps each user's lists apart, for example user 7 and
        // action 2 end with "_7_2".
        val key = "${CACHE_KEY_PREFIX}_${userId}_$action"

        val itemsToSave = if (notifications.size > MAX_CACHE_ITEMS) {
            notifications.take(MAX_CACHE_ITEMS)
        } else {
            notifications
        }

        // 更新内存缓存
        memoryCache[key] = itemsToSave

        // 防抖保存到持久化存储
        saveJobs[key]?.cancel()
        saveJobs[key] = scope.launch {
            delay(SAVE_DELAY_MS)
            val jsonStr = gson.toJson(itemsToSave)
            prefs().edit().putString(key, jsonStr).apply()
        }
    }

    /**
     * 从持久化存储读取通知列表
     */
    fun loadCache(action: Int): List<NotificationItem>? {
        val userId = UserSession.getCurrentUserId() ?: return null
        val key = "${CACHE_KEY_PREFIX}_${userId}_$action"

        // 先从内存缓存读取
        memoryCache[key]?.let { return it }

        // 从持久化存储读取
        return prefs().getString(key, null)?.let { json ->
            try {
                val type = object : TypeToken<List<NotificationItem>>() {}.type
                val result: List<NotificationItem> = gson.fromJson(json, type)
                memoryCache[key] = result
                result
            } catch (_: Throwable) {
                null
            }
        }
    }

}
