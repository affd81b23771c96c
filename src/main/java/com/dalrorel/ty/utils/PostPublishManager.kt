/*
 * Applies the same local-broadcast pattern to publish and edit completion. The sender packs a post
 * id and an edit flag. Each registered receiver unpacks them and invokes its callback. A null id
 * travels as 0, so listeners cannot tell a missing id from 0. Receivers must be released with
 * unregisterListener, passing the instance that registerListener returned.
 */
package com.dalrorel.ty.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 帖子发布状态管理器
 */
object PostPublishManager {
    
    private const val ACTION_POST_PUBLISHED = "com.dalrorel.ty.POST_PUBLISHED"
    private const val EXTRA_POST_ID = "post_id"
    private const val EXTRA_IS_EDIT = "is_edit"
    
    /**
     * 广播帖子发布状态
     */
    fun broadcastPostPublished(context: Context, postId: Long?, isEdit: Boolean) {
        val intent = Intent(ACTION_POST_PUBLISHED).apply {
            // putExtra needs a non-null long, so null becomes 0L. For example,
            // broadcastPostPublished(ctx, null, false) delivers postId=0, isEdit=false.
            putExtra(EXTRA_POST_ID, postId ?: 0L)
            putExtra(EXTRA_IS_EDIT, isEdit)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        println("📡 [PostPublishManager] 广播发布状态: postId=${postId ?: 0L}, isEdit=$isEdit")
    }
    
    /**
     * 注册监听器
     */
    fun registerListener(
        context: Context,
        onPublished: (postId: Long, isEdit: Boolean) -> Unit
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Unlike the delete listener, this one does no id filtering. Zero and missing ids
                // are passed through, so callbacks must handle postId=0 themselves.
                val postId = intent?.getLongExtra(EXTRA_POST_ID, 0L) ?: 0L
                // A missing flag reads as false, so the event is treated as a new publish rather
                // than an edit.
                val isEdit = intent?.getBooleanExtra(EXTRA_IS_EDIT, false) ?: false
                onPublished(postId, isEdit)
            }
        }
        
        val filter = IntentFilter(ACTION_POST_PUBLISHED)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        return receiver
    }
    
    /**
     * 取消注册监听器
     */
    fun unregisterListener(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
