/*
 * Sends and receives post like changes inside the app through LocalBroadcastManager, so screens
 * showing the same post stay in step. A sender calls broadcastLikeStatusChange with the post id,
 * liked flag and count; registerListener wraps a callback in a receiver filtered on the private
 * action string and returns it. The caller must keep that receiver and pass it to
 * unregisterListener when done, or the callback stays registered. A missing intent or extra
 * reaches the callback as 0 or false.
 */
package com.dalrorel.ty.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 帖子点赞状态管理器
 */
object LikeStatusManager {

    private const val ACTION_LIKE_STATUS_CHANGED = "com.dalrorel.ty.LIKE_STATUS_CHANGED"
    private const val EXTRA_POST_ID = "post_id"
    private const val EXTRA_IS_LIKED = "is_liked"
    private const val EXTRA_LIKE_COUNT = "like_count"

    /**
     * 广播点赞状态
     */
    fun broadcastLikeStatusChange(context: Context, postId: Long, isLiked: Boolean, likeCount: Int) {
        val intent = Intent(ACTION_LIKE_STATUS_CHANGED).apply {
            putExtra(EXTRA_POST_ID, postId)
            putExtra(EXTRA_IS_LIKED, isLiked)
            putExtra(EXTRA_LIKE_COUNT, likeCount)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 注册监听器
     */
    fun registerListener(
        context: Context,
        onChanged: (postId: Long, isLiked: Boolean, likeCount: Int) -> Unit
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Defaults (0L, false, 0) apply when the intent is null or lacks the extra, so the
                // callback always gets non-null values.
                val postId = intent?.getLongExtra(EXTRA_POST_ID, 0L) ?: 0L
                val isLiked = intent?.getBooleanExtra(EXTRA_IS_LIKED, false) ?: false
                val likeCount = intent?.getIntExtra(EXTRA_LIKE_COUNT, 0) ?: 0
                onChanged(postId, isLiked, likeCount)
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(ACTION_LIKE_STATUS_CHANGED))
        return receiver
    }

    /**
     * 取消注册监听器
     */
    fun unregisterListener(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
