/*
 * Converts an OPPO data message into a dispatched notification: it parses the payload into a map,
 * picks a title and body with fallbacks, and passes all three to the shared dispatcher.
 */
package com.dalrorel.ty.push.oppo

import android.content.Context

import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import com.dalrorel.ty.push.PublishedContentPushDispatcher
import com.dalrorel.ty.push.PushPayloadParser

class OppoPushService : DataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) {
        // Uses dataExtra only when content is null; a blank content string still wins.
        val payload = message.content ?: message.dataExtra
        val dataMap = PushPayloadParser.parseJsonToMap(payload)
        val title = dataMap["title"] ?: message.title ?: "特友通知"
        val body = dataMap["body"] ?: message.description ?: ""
        PublishedContentPushDispatcher.dispatch(context, title, body, dataMap)
    }
}
