/*
 * Handles Xiaomi push callbacks. A successful registration's first command argument is sent to the
 * token manager as a "mi" token. Pass-through messages are turned into a data map, title and body
 * for the shared dispatcher.
 */
package com.dalrorel.ty.push.xiaomi

import android.content.Context

import com.dalrorel.ty.push.PublishedContentPushDispatcher
import com.dalrorel.ty.push.PushPayloadParser
import com.dalrorel.ty.push.PushTokenManager
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiPushReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val result = message.resultCode
        // Only a result code of zero continues to token extraction; any other code is ignored
        // silently.
        if (result == 0L) {
            // A null or empty argument list yields an empty string, which the blank check below
            // then drops.
            val token = message.commandArguments?.firstOrNull().orEmpty()
            if (token.isNotBlank()) {
                PushTokenManager.onNewToken(token, "mi")
            }
        }
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        // Uses the extra map when present; otherwise parses the content string as JSON.
        val dataMap = message.extra?.toMap() ?: PushPayloadParser.parseJsonToMap(message.content)
        val title = dataMap["title"] ?: message.title ?: "特友通知"
        val body = dataMap["body"] ?: message.description ?: ""
        PublishedContentPushDispatcher.dispatch(context, title, body, dataMap)
    }
}
