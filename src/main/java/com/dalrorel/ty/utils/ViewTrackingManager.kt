/*
 * Buffers post IDs that were on screen long enough, or that were forced, and uploads them in
 * batches through the API. An appearance stores a start time keyed by the numeric ID. The matching
 * disappearance works out the elapsed time and, at one second or more, adds a string ID to a
 * shared ordered set. That set is drained under its lock when it reaches ten entries, when a mark
 * is forced, or every 30 seconds from a loop that the first appearance starts. IDs from a failed
 * upload are put back into the set.
 */
package com.dalrorel.ty.utils

import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MarkPostsViewedRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ViewTrackingManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api: ApiService = DalrorelApplication.apiService

    // 记录帖子出现时间（用于判断停留时长）
    private val appearTimes = mutableMapOf<Long, Long>()
    // 待上报缓冲区（存 String 类型的帖子 ID）
    private val pendingPostIds = LinkedHashSet<String>()
    private var timerStarted = false

    private const val batchThreshold = 10
    private const val uploadIntervalMillis = 30_000L
    private const val minViewMillis = 1000L
    private const val TAG = "ViewTracking"

    /**
     * 帖子出现时调用（记录开始时间）
     * @param postId 帖子ID
     * @param isWrap 是否为 wrap 帖子（ID 前加 "wrap_" 前缀）
     */
    fun trackPostAppeared(postId: Long, isWrap: Boolean = false) {
        if (!timerStarted) startTimer()
        appearTimes[postId] = System.currentTimeMillis()
    }

    /**
     * 帖子消失时调用（计算停留时长，超过阈值则标记）
     */
    fun trackPostDisappeared(postId: Long, isWrap: Boolean = false) {
        // A disappearance with no recorded appearance returns without marking. For example,
        // appearing at 5000 ms and disappearing at 5800 ms gives 800 < 1000, so nothing is marked.
        val startTime = appearTimes.remove(postId) ?: return
        val duration = System.currentTimeMillis() - startTime
        if (duration >= minViewMillis) {
            markViewed(postId, isWrap, force = false)
        }
    }

    /**
     * 强制标记已读并立即上传
     */
    fun forceMarkAsViewed(postId: Long, isWrap: Boolean = false) {
        markViewed(postId, isWrap, force = true)
    }

    // 内部方法：标记已读
    private fun markViewed(postId: Long, isWrap: Boolean, force: Boolean) {
        if (postId <= 0) return

        // 构造帖子 ID 字符串：wrap 帖子加 "wrap_" 前缀，普通帖子直接用数字字符串
        val postIdStr = if (isWrap) "wrap_$postId" else postId.toString()

        synchronized(pendingPostIds) {
            pendingPostIds.add(postIdStr)
        }

        // 达到阈值 或 强制标记 → 立即上传
        if (force || pendingPostIds.size >= batchThreshold) {
            uploadViewedPosts()
        }
    }

    // 定时器：每 30 秒上传一次
    private fun startTimer() {
        timerStarted = true
        scope.launch {
            while (true) {
                delay(uploadIntervalMillis)
                uploadViewedPosts()
            }
        }
    }

    // 上传已读帖子
    private fun uploadViewedPosts() {
        val idsToUpload: List<String>

        synchronized(pendingPostIds) {
            if (pendingPostIds.isEmpty()) return
            idsToUpload = pendingPostIds.toList()
            pendingPostIds.clear()
        }

        // On failure the IDs are re-added to the set, so they go out with the next timer tick,
        // threshold or forced upload.
        scope.launch {
            runCatching {
                // 发送 String 列表
                api.markPostsAsViewed(MarkPostsViewedRequest(postIds = idsToUpload))
            }.onFailure { error ->
                Log.e(TAG, "上传已读失败: ${error.message}", error)
                // 失败则把数据重新放回待上传集合
                synchronized(pendingPostIds) {
                    pendingPostIds.addAll(idsToUpload)
                }
            }
        }
    }
}
