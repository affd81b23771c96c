/*
 * Uploads a media Uri to Qiniu storage and writes the returned path into the local message. It
 * then saves the cache and sends the message as a group or private chat. On success,
 * updateLocalMessageId swaps the local id for the server id. Server rejections and thrown
 * exceptions both reach onError.
 */
package com.dalrorel.ty.viewmodel

import android.net.Uri
import android.util.Log

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.QiniuUploadManager

internal suspend fun ChatDetailViewModel.sendMediaMessageSuspended(
    uri: Uri,
    msgType: Int,
    localPlaceholderContent: String,
    onError: (String) -> Unit,
    localId: String
) {
    try {
        val context = DalrorelApplication.instance
        val qiniuPath = QiniuUploadManager.uploadUri(context, uri, "chat")

        // Replace local placeholder with the real cloud path in the message list
        _messages.value = _messages.value.map { msg ->
            if (msg.id == localId) msg.copy(content = qiniuPath) else msg
        }
        // This runs before any send call, so the cached message keeps the uploaded path even if
        // the request below fails.
        saveCache()

        if (isGroupChat) {
            // A null teamId, sessionId or receiverId returns without calling onError, leaving the
            // message under its local id.
            val tid = teamId ?: return
            val response = apiService.sendTeamChatText(
                teamId = tid,
                msgType = msgType,
                content = localPlaceholderContent,
                mediaSrc = qiniuPath
            )
            if (response.isSuccess) {
                val messageId = extractMessageId(response.data)
                Log.d(logTag, "sendMedia group success localId=$localId serverId=$messageId")
                updateLocalMessageId(localId, messageId)
            } else {
                onError(response.message)
            }
        } else {
            val sid = sessionId ?: return
            val rid = receiverId ?: return
            val response = apiService.sendChatMedia(
                msgType = msgType,
                receiverId = rid,
                content = localPlaceholderContent,
                mediaUrl = qiniuPath,
                sessionId = sid
            )
            if (response.isSuccess) {
                val messageId = extractMessageId(response.data)
                Log.d(logTag, "sendMedia private success localId=$localId serverId=$messageId")
                updateLocalMessageId(localId, messageId)
            } else {
                onError(response.message)
            }
        }
    } catch (e: Exception) {
        // Upload and network exceptions land here; a null exception message falls back to a fixed
        // failure text.
        onError(e.message ?: "发送失败")
    }
}
