/*
 * Mirrors the Firebase service for the HMS channel. Non-blank tokens are forwarded to
 * PushTokenManager tagged "hms", and null or blank ones are skipped. Incoming HMS data is parsed
 * into a string map, then goes through the same title and body fallbacks before reaching
 * PublishedContentPushDispatcher.
 */
package com.dalrorel.ty.push.huawei

import android.content.Context

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.dalrorel.ty.push.PublishedContentPushDispatcher
import com.dalrorel.ty.push.PushPayloadParser
import com.dalrorel.ty.push.PushTokenManager

class HuaweiPushService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        if (!token.isNullOrBlank()) {
            PushTokenManager.onNewToken(token, channel = "hms")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // HMS delivers data as a JSON string, so it is parsed into a map before the key lookups
        // below.
        val data: Map<String, String> = PushPayloadParser.parseJsonToMap(message.data)
        val title = message.notification?.title ?: data["title"] ?: "特友通知"
        val body = message.notification?.body ?: data["body"] ?: ""
        PublishedContentPushDispatcher.dispatch(
            context = this,
            title = title,
            body = body,
            data = data,
        )
    }
}
