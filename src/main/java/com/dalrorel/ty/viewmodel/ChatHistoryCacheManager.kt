/*
 * Keeps per-user chat histories for private sessions and groups in two in-memory maps, backed by
 * JSON strings in SharedPreferences. A save trims the list to the newest 1000 messages and puts it
 * in memory at once. It then schedules a delayed disk write on the IO dispatcher and cancels any
 * write still pending for the same key. A load returns the memory entry if there is one; otherwise
 * it parses the stored JSON and fills memory with the result. Keys join a prefix, the current user
 * id and the session or team id, so each public entry point returns null, false, an empty list or
 * nothing when no user id is available. A separate per-group boolean records whether remote
 * history sync is blocked.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 聊天记录缓存管理器
 *
 * 缓存策略：
 * 1. 加载时先读内存缓存，没有再从磁盘读取
 * 2. 只缓存最近 1000 条
 * 3. 延迟写入磁盘，避免频繁 IO
 */
object ChatHistoryCacheManager {

    private const val PREF_NAME = "chat_history_cache"
    private const val PRIVATE_PREFIX = "com.dalrorel.chathistory.cache"
    private const val GROUP_PREFIX = "com.dalrorel.groupchathistory.cache"
    private const val GROUP_REMOTE_BLOCK_PREFIX = "com.dalrorel.groupchathistory.remote_block"
    private const val MAX_CACHE_MESSAGES = 1000  // 只缓存最近 1000 条
    private const val SAVE_DELAY_MS = 1000L      // 延迟 1 秒保存，避免频繁 IO

    private val gson = Gson()

    // 内存缓存（快速访问）
    private val memoryCache = mutableMapOf<String, List<ChatMessageUi>>()
    // 群聊内存缓存
    private val groupMemoryCache = mutableMapOf<String, List<ChatMessageUi>>()
    /**
     * Looked up from the application instance on every access rather than held in a field.
     */
    private val prefs: SharedPreferences
        get() = DalrorelApplication.instance
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // 延迟保存任务
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one pending disk write per cache key; a newer save replaces the job stored
     * here.
     */
    private val saveJobs = mutableMapOf<String, Job>()

    /**
     * 保存私聊消息列表到缓存
     *
     * @param messages 消息列表
     * @param sessionId 会话 ID
     */
    fun savePrivateCache(messages: List<ChatMessageUi>, sessionId: Long) {
        val userId = UserSession.getCurrentUserId() ?: return
        // For example, user 7 and session 42 give the key "com.dalrorel.chathistory.cache_7_42";
        // the group prefix keeps group keys apart from private ones that use the same numeric id.
        val cacheKey = "${PRIVATE_PREFIX}_${userId}_${sessionId}"
        saveCacheInternal(cacheKey, messages, memoryCache)
    }

    /**
     * 保存群聊消息列表到缓存
     *
     * @param messages 消息列表
     * @param teamId 群组 ID
     */
    fun saveGroupCache(messages: List<ChatMessageUi>, teamId: Long) {
        val userId = UserSession.getCurrentUserId() ?: return
        val cacheKey = "${GROUP_PREFIX}_${userId}_${teamId}"
        saveCacheInternal(cacheKey, messages, groupMemoryCache)
    }

    /**
     * 从缓存加载私聊消息列表
     *
     * @param sessionId 会话 ID
     * @return 消息列表 (null 表示无缓存)
     */
    fun loadPrivateCache(sessionId: Long): List<ChatMessageUi>? {
        val userId = UserSession.getCurrentUserId() ?: return null
        val cacheKey = "${PRIVATE_PREFIX}_${userId}_${sessionId}"
        return loadCacheInternal(cacheKey, memoryCache)
    }

    /**
     * 从缓存加载群聊消息列表
     *
     * @param teamId 群组 ID
     * @return 消息列表 (null 表示无缓存)
     */
    fun loadGroupCache(teamId: Long): List<ChatMessageUi>? {
        val userId = UserSession.getCurrentUserId() ?: return null
        val cacheKey = "${GROUP_PREFIX}_${userId}_${teamId}"
        return loadCacheInternal(cacheKey, groupMemoryCache)
    }

    /**
     * 检查群组是否已有本地历史记录缓存
     */
    fun hasGroupLocalHistory(teamId: Long): Boolean {
        // Besides answering, this can read and parse the stored JSON and place it in the group
        // memory cache.
        return !loadGroupCache(teamId).isNullOrEmpty()
    }

    /**
     * 检查群组是否已屏蔽远端历史消息同步
     */
    fun isGroupRemoteHistoryBlocked(teamId: Long): Boolean {
        val userId = UserSession.getCurrentUserId() ?: return false
        val key = "${GROUP_REMOTE_BLOCK_PREFIX}_${userId}_${teamId}"
        // A group that was never set reads as not blocked.
        return prefs.getBoolean(key, false)
    }

    /**
     * 设置群组是否屏蔽远端历史消息同步
     */
    fun setGroupRemoteHistoryBlocked(teamId: Long, blocked: Boolean) {
        val userId = UserSession.getCurrentUserId() ?: return
        val key = "${GROUP_REMOTE_BLOCK_PREFIX}_${userId}_${teamId}"
        prefs.edit().putBoolean(key, blocked).apply()
    }

    /**
     * 搜索私聊缓存消息（最新优先）
     */
    fun searchPrivateCache(
        sessionId: Long,
        keyword: String,
        limit: Int = 50
    ): List<ChatMessageUi> {
        val query = keyword.trim()
        if (query.isEmpty()) return emptyList()
        // Stored lists are oldest first, since trimming keeps the tail, so the reversed view puts
        // the newest first; take(limit) then returns at most limit matches, for example 50.
        val source = loadPrivateCache(sessionId).orEmpty().asReversed()
        return source
            .filter { it.content.contains(query, ignoreCase = true) }
            .take(limit)
    }

    /**
     * 搜索群聊缓存消息（最新优先）
     */
    fun searchGroupCache(
        teamId: Long,
        keyword: String,
        limit: Int = 50
    ): List<ChatMessageUi> {
        val query = keyword.trim()
        if (query.isEmpty()) return emptyList()
        val source = loadGroupCache(teamId).orEmpty().asReversed()
        return source
            .filter { it.content.contains(query, ignoreCase = true) }
            .take(limit)
    }

    /**
     * Memory is updated synchronously, while disk is written about SAVE_DELAY_MS later, so a
     * process exit inside that window loses only the disk copy.
     */
    private fun saveCacheInternal(
        cacheKey: String,
        messages: List<ChatMessageUi>,
        memory: MutableMap<String, List<ChatMessageUi>>
    ) {
        // 只保留最近 N 条
        val messagesToSave = if (messages.size > MAX_CACHE_MESSAGES) {
            // For example, 1200 messages keep indices 200 to 1199, the newest 1000.
            messages.takeLast(MAX_CACHE_MESSAGES)
        } else {
            messages
        }

        // 存入内存缓存（即时）
        memory[cacheKey] = messagesToSave

        // 取消之前的保存任务
        saveJobs[cacheKey]?.cancel()

        // 延迟保存到磁盘（避免频繁 IO）
        saveJobs[cacheKey] = scope.launch {
            delay(SAVE_DELAY_MS)

            val json = gson.toJson(messagesToSave)
            // apply() queues the commit asynchronously and reports no failure back.
            prefs.edit().putString(cacheKey, json).apply()
        }
    }

    private fun loadCacheInternal(
        cacheKey: String,
        memory: MutableMap<String, List<ChatMessageUi>>
    ): List<ChatMessageUi>? {
        // 1. 先检查内存缓存（最快）
        memory[cacheKey]?.let { return it }

        // With no stored string, the result is null and memory stays empty for this key.
        val json = prefs.getString(cacheKey, null) ?: return null

        // Any exception while parsing turns into null, and memory is then left unchanged.
        return runCatching {
            // 2. 如果内存没有，从磁盘加载
            val type = object : TypeToken<List<ChatMessageUi>>() {}.type
            val messages: List<ChatMessageUi> = gson.fromJson(json, type)
            // 更新内存缓存
            memory[cacheKey] = messages
            messages
        }.getOrNull()
    }
}
