/*
 * Persists the first 50 unified message items and the optional notify counts for each logged-in
 * user in SharedPreferences, and reads them back. saveCache serializes on the calling thread. It
 * then replaces any pending write with a coroutine on the IO dispatcher that waits 500 ms before
 * committing, so only the last of several quick calls is written. loadCache reads the same
 * user-suffixed keys. It returns null when no user is logged in, when no list is stored, or when
 * the list fails to parse.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.NotifyCounts
import com.dalrorel.ty.data.api.UnifiedMessageItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 消息列表缓存管理
 * 
 * - 最多缓存50条消息
 * - 防抖保存，500ms后批量写入
 * - 使用 SharedPreferences 持久化
 */
object MessageListCacheManager {
    
    private const val PREF_NAME = "message_list_cache"
    private const val CACHE_KEY = "com.dalrorel.message.unifiedItems.cache"
    private const val TIME_KEY = "com.dalrorel.message.cache.time"
    private const val COUNT_KEY = "com.dalrorel.message.notifyCounts.cache"
    
    /** 最大缓存消息数量 */
    private const val MAX_CACHE_ITEMS = 50
    
    /** 防抖延迟时间（毫秒） */
    private const val SAVE_DELAY_MS = 500L
    
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed write from cancelling the scope for later saves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Holds the most recent delayed write so that the next saveCache can cancel it.
     */
    private var saveJob: Job? = null
    
    /** SharedPreferences 实例 */
    internal fun prefs(): SharedPreferences {
        return DalrorelApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 保存统一消息列表到缓存
     * 
     * 使用防抖机制：多次调用会在 SAVE_DELAY_MS 延迟后才执行真正的保存操作
     * 
     * @param items 统一消息项列表
     * @param counts 通知数量（可选）
     */
    fun saveCache(items: List<UnifiedMessageItem>, counts: NotifyCounts?) {
        // Without a logged-in user nothing is saved, because every key needs a user id.
        val currentUserId = UserSession.getCurrentUserId() ?: return
        
        // 只缓存前50条
        val limitedItems = if (items.size > MAX_CACHE_ITEMS) {
            items.take(MAX_CACHE_ITEMS)
        } else {
            items
        }
        
        // 序列化缓存数据
        val itemsJson = gson.toJson(limitedItems)
        val countsJson = counts?.let { gson.toJson(it) }
        // The timestamp records when saveCache was called, not when the delayed write happens.
        val now = System.currentTimeMillis()
        
        // For example user 42 writes "com.dalrorel.message.unifiedItems.cache_42", keeping each
        // account's cache separate.
        val scopedCacheKey = "${CACHE_KEY}_$currentUserId"
        val scopedCountsKey = "${COUNT_KEY}_$currentUserId"
        val scopedTimeKey = "${TIME_KEY}_$currentUserId"
        
        // 取消之前的保存任务
        saveJob?.cancel()
        
        // 防抖：延迟后才执行真正的保存操作
        saveJob = scope.launch {
            delay(SAVE_DELAY_MS)
            
            prefs().edit().apply {
                // 保存消息列表
                putString(scopedCacheKey, itemsJson)
                // 保存缓存时间戳
                putLong(scopedTimeKey, now)
                // 保存通知数量（可选）
                if (countsJson != null) {
                    // When counts is null, the previously stored counts for this user stay in
                    // place, so a later load can pair new items with older counts.
                    putString(scopedCountsKey, countsJson)
                }
            }.apply()
        }
    }
    
    /**
     * 从缓存加载消息列表
     * 
     * @return 缓存数据，包含消息列表、通知数量和保存时间戳；无缓存或解析失败时返回null
     */
    fun loadCache(): CachePayload? {
        val currentUserId = UserSession.getCurrentUserId() ?: return null
        
        val scopedCacheKey = "${CACHE_KEY}_$currentUserId"
        val scopedCountsKey = "${COUNT_KEY}_$currentUserId"
        val scopedTimeKey = "${TIME_KEY}_$currentUserId"
        
        // 获取并解码消息列表
        val itemsJson = prefs().getString(scopedCacheKey, null) ?: return null
        // A missing timestamp reads as 0.
        val savedAt = prefs().getLong(scopedTimeKey, 0L)
        
        // 使用TypeToken解析泛型列表
        val typeToken = object : TypeToken<List<UnifiedMessageItem>>() {}
        // A parse exception or a null result from Gson makes the whole load return null.
        val items = runCatching {
            gson.fromJson<List<UnifiedMessageItem>?>(itemsJson, typeToken.type)
        }.getOrNull() ?: return null
        
        // 解析通知数量（可选）
        val countsJson = prefs().getString(scopedCountsKey, null)
        val counts = countsJson?.let {
            // Unparseable counts become null but do not discard the loaded items.
            runCatching { gson.fromJson(it, NotifyCounts::class.java) }.getOrNull()
        }
        
        return CachePayload(items, counts, savedAt)
    }
    
    /**
     * 缓存数据结构
     */
    data class CachePayload(
        val items: List<UnifiedMessageItem>,
        val counts: NotifyCounts?,
        val savedAt: Long
    )
}
