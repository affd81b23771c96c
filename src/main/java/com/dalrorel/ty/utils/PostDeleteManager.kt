/*
 * Relays a post-deleted event inside the app process through LocalBroadcastManager.
 * broadcastPostDeleted sends an intent that carries the post id. registerListener wraps a callback
 * in a receiver filtered to the same action. Sender and receiver share the action and extra-key
 * constants, so the two sides stay in step. Callers keep the returned receiver and pass it to
 * unregisterListener when done; otherwise the callback stays registered with the shared
 * LocalBroadcastManager instance.
 */
package com.dalrorel.ty.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 帖子删除管理器
 */
object PostDeleteManager {
    
    private const val ACTION_POST_DELETED = "com.dalrorel.ty.POST_DELETED"
    private const val EXTRA_POST_ID = "post_id"
    
    /**
     * 广播帖子删除状态
     */
    fun broadcastPostDeleted(context: Context, postId: Long) {
        val intent = Intent(ACTION_POST_DELETED).apply {
            putExtra(EXTRA_POST_ID, postId)
        }
        // LocalBroadcastManager delivers only to receivers registered with the same
        // application-wide instance, so the event never leaves this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        println("📡 [PostDeleteManager] 广播删除状态: postId=$postId")
    }
    
    /**
     * 注册监听器
     */
    fun registerListener(context: Context, onDeleted: (Long) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A missing extra reads as -1, and only positive ids reach the callback. An id of
                // 0 or below is dropped silently; for example, postId=42 calls onDeleted(42),
                // while postId=0 calls nothing.
                intent?.getLongExtra(EXTRA_POST_ID, -1)?.let { postId ->
                    if (postId > 0) {
                        println("📡 [PostDeleteManager] 收到删除通知: postId=$postId")
                        onDeleted(postId)
                    }
                }
            }
        }
        
        val filter = IntentFilter(ACTION_POST_DELETED)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        println("📡 [PostDeleteManager] 已注册删除监听器")
        // The exact instance must be returned because unregisterReceiver matches by reference.
        return receiver
    }
    
    /**
     * 取消注册监听器
     */
    fun unregisterListener(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        println("📡 [PostDeleteManager] 已取消删除监听器")
    }
}
