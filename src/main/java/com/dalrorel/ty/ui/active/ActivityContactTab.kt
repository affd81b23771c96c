/*
 * Defines the contact picker tabs, each with a display title and a predicate that matches contacts
 * by exact type string.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.MessageContact

internal enum class ActivityContactTab(
    val title: String,
    val matcher: (MessageContact) -> Boolean
) {
    Recent("最近", { it.type == "recent" }),
    Groups("群聊", { it.type == "group" }),
    Friends("好友", { it.type == "friend" }),
    Following("关注", { it.type == "following" }),
    Followers("粉丝", { it.type == "follower" })
}
