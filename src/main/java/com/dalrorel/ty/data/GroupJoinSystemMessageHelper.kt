/*
 * Builds the conversation-preview text for group-join system messages. An outgoing message, or a
 * sender id equal to the current user's, gives the first-person text, and a null sender id never
 * matches. A null, empty or whitespace-only name falls back to the default name.
 */
package com.dalrorel.ty.data

/** 会话预览为「xxx 加入了群聊」/「你已加入群聊」。 */
object GroupJoinSystemMessageHelper {
    const val MESSAGE_TYPE: Int = 15
    const val CONTENT: String = "加入了群聊"
    const val SELF_MESSAGE: String = "你已加入群聊，开始畅所欲言吧"

    fun senderDisplayName(rawValue: String?): String {
        return rawValue?.trim().takeUnless { it.isNullOrEmpty() } ?: "新成员"
    }

    fun previewText(senderId: Long?, senderName: String?, isOutgoing: Boolean): String {
        val myId = UserSession.getCurrentUserId()
        val isSelf = isOutgoing || (senderId != null && senderId == myId)
        return if (isSelf) {
            "你已加入群聊"
        } else {
            "${senderDisplayName(senderName)} $CONTENT"
        }
    }
}
