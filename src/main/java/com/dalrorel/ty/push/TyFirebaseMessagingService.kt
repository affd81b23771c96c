/*
 * Receives Firebase Cloud Messaging callbacks and passes them on. New registration tokens go to
 * PushTokenManager. For each incoming message, a title and body are resolved, then handed with the
 * raw data map to PublishedContentPushDispatcher.
 */
package com.dalrorel.ty.push

import android.content.Context
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM 接收服务：
 * - onNewToken：交给 PushTokenManager 处理
 * - onMessageReceived：交给 PublishedContentPushDispatcher 分发
 */
class TyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "TyFirebaseMsg"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 12 characters of the token are logged.
        Log.d(TAG, "FCM onNewToken: ${token.take(12)}...")
        PushTokenManager.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The notification payload wins over the data keys. A data-only message uses data "title",
        // then the fixed default. The body falls back to an empty string instead.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "特友通知"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        PublishedContentPushDispatcher.dispatch(
            context = this,
            title = title,
            body = body,
            data = message.data
        )
    }
}
