/*
 * Keeps up to twenty recent search words as one JSON list in a private SharedPreferences entry.
 * Every read parses the whole list with Gson and sorts it newest first. Every change reads that
 * list, edits it in memory and writes the whole list back. Searching a word again moves it to the
 * front with a fresh id and a higher count, and the list can also be returned in a reduced
 * id-and-word form.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import java.security.MessageDigest

/**
 * 搜索历史本地缓存管理类
 */
object SearchHistoryCache {
    private const val PREFS_NAME = "search_history_cache"
    private const val KEY_SEARCH_HISTORY = "local_search_history"
    private const val MAX_LOCAL_HISTORY_COUNT = 20 // 最多本地存储20条
    private const val TAG = "SearchHistoryCache"

    /**
     * Lazy, so the application instance is only needed on first access.
     */
    private val prefs by lazy {
        DalrorelApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val gson = Gson()

    /**
     * 本地搜索历史数据结构
     */
    data class LocalSearchHistory(
        val id: String,           // hid（本地生成）
        val word: String,         // 搜索词
        val timestamp: Long,      // 时间戳，用于排序
        var times: Int = 1        // 搜索次数（仅本地存储用）
    )

    /**
     * 获取本地搜索历史列表
     * 按时间降序排序（最新的在前）
     */
    fun getLocalSearchHistory(): List<LocalSearchHistory> {
        val json = prefs.getString(KEY_SEARCH_HISTORY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<LocalSearchHistory>>() {}.type
            // Sorting by timestamp means the returned order never depends on the stored JSON
            // order.
            gson.fromJson<List<LocalSearchHistory>>(json, type)
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            // Unparseable stored JSON is treated as empty, and the next add or delete overwrites
            // it with a fresh list.
            Log.e(TAG, "解析本地搜索历史失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 添加本地搜索记录
     * 如果已存在相同词，删除旧记录并添加新记录（相同词搜索次数+1）
     * 最多保留 20 条记录
     */
    fun addLocalSearchHistory(word: String) {
        if (word.trim().isEmpty()) return

        val trimmedWord = word.trim()
        val hid = generateLocalHid(trimmedWord)
        val currentHistory = getLocalSearchHistory().toMutableList()

        // 查找是否已存在相同的词
        val existingIndex = currentHistory.indexOfFirst { it.word.lowercase() == trimmedWord.lowercase() }

        if (existingIndex >= 0) {
            // 存在相同词：删除旧记录，添加新记录（相同词次数+1）
            val existingItem = currentHistory[existingIndex]
            currentHistory.removeAt(existingIndex)

            // 创建新记录（times + 1，保持在列表最前）
            val newItem = LocalSearchHistory(
                id = hid,
                word = trimmedWord,
                timestamp = System.currentTimeMillis(),
                times = existingItem.times + 1
            )
            // A word already searched twice comes back with times = 3 but a new id, so the old
            // entry's id no longer deletes anything.
            currentHistory.add(0, newItem)
        } else {
            // 不存在相同词：直接添加到列表最前
            val newItem = LocalSearchHistory(
                id = hid,
                word = trimmedWord,
                timestamp = System.currentTimeMillis(),
                times = 1
            )
            currentHistory.add(0, newItem)
        }

        // 只保留最近 20 条记录
        val trimmedHistory = if (currentHistory.size > MAX_LOCAL_HISTORY_COUNT) {
            // The new item sits at index 0 and the rest are newest first, so take keeps the newest
            // twenty; a twenty-first distinct word drops the oldest.
            currentHistory.take(MAX_LOCAL_HISTORY_COUNT)
        } else {
            currentHistory
        }

        saveLocalSearchHistory(trimmedHistory)
        Log.d(TAG, "📝 本地搜索历史已添加: '$trimmedWord', 当前数量: ${trimmedHistory.size}")
    }

    /**
     * 删除单条本地搜索记录（按 hid）
     */
    fun deleteLocalSearchHistory(hid: String) {
        val currentHistory = getLocalSearchHistory().toMutableList()
        // Removes every entry with this hid; an unknown hid leaves the list unchanged, but it is
        // still written back.
        currentHistory.removeAll { it.id == hid }
        saveLocalSearchHistory(currentHistory)
        Log.d(TAG, "🗑️ 本地搜索历史已删除: hid=$hid")
    }

    /**
     * 清空所有本地搜索记录
     */
    fun clearAllLocalSearchHistory() {
        // With the key gone, the next read falls back to an empty list.
        prefs.edit().remove(KEY_SEARCH_HISTORY).apply()
        Log.d(TAG, "🗑️ 所有本地搜索历史已清空")
    }

    /**
     * 保存本地搜索历史到 SharedPreferences
     */
    private fun saveLocalSearchHistory(history: List<LocalSearchHistory>) {
        val json = gson.toJson(history)
        prefs.edit().putString(KEY_SEARCH_HISTORY, json).apply()
    }

    /**
     * 生成本地唯一ID (hid)
     */
    private fun generateLocalHid(word: String): String {
        // Mixing in the current time gives each add a new id even for the same word.
        val timestamp = System.currentTimeMillis()
        return md5("local_${timestamp}_$word")
    }

    /**
     * MD5 哈希
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each digest byte becomes two lowercase hex digits, giving a 32-character id.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * 转换为 SearchHistoryItem 列表
     */
    fun convertToSearchHistoryItems(): List<SearchHistoryItem> {
        // Keeps the newest-first order but drops timestamp and times.
        return getLocalSearchHistory().map {
            SearchHistoryItem(
                hid = it.id,
                word = it.word
            )
        }
    }

    data class SearchHistoryItem(
        val hid: String,
        val word: String
    )
}
