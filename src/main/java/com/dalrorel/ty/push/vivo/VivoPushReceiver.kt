/*
 * Receives vivo push callbacks. A non-blank registration ID is passed to the token manager under
 * "vivo". Pass-through messages and notification clicks both resolve a data map, a title and a
 * body, then hand them to the shared dispatcher.
 */
package com.dalrorel.ty.push.vivo

import android.content.Context

import com.dalrorel.ty.push.PublishedContentPushDispatcher
import com.dalrorel.ty.push.PushPayloadParser
import com.dalrorel.ty.push.PushTokenManager
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String) {
        // Skips blank IDs so an empty token is never passed on.
        if (regId.isNotBlank()) {
            PushTokenManager.onNewToken(regId, "vivo")
        }
    }

    override fun onTransmissionMessage(context: Context, message: UnvarnishedMessage) {
        // Prefers the structured params and parses the raw message JSON only when params is null.
        val dataMap = message.params ?: PushPayloadParser.parseJsonToMap(message.message)
        val title = dataMap["title"] ?: "特友通知"
        val body = dataMap["body"] ?: ""
        PublishedContentPushDispatcher.dispatch(context, title, body, dataMap)
    }

    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        // A click with no params still dispatches, using the message's own title and content.
        val dataMap = message.params ?: emptyMap()
        val title = dataMap["title"] ?: message.title ?: "特友通知"
        val body = dataMap["body"] ?: message.content ?: ""
        PublishedContentPushDispatcher.dispatch(context, title, body, dataMap)
    }
}
