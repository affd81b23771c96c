/*
 * Contact list tabs for trip invites, each holding the title shown on its tab.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripInviteContactTab(val title: String) {
    Recent("最近"),
    Groups("群聊"),
    Friends("好友"),
    Following("关注"),
    Followers("粉丝")
}
