/*
 * Lists the result section kinds, each pairing a raw key with a display title.
 */
package com.dalrorel.ty.data.api

enum class ChatSearchSectionKind(
    val rawValue: String,
    val title: String
) {
    MESSAGES("messages", "消息内容"),
    CONVERSATIONS("conversations", "会话"),
    CONTACTS("contacts", "联系人")
}
