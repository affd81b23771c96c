package com.dalrorel.ty.ui.detail

/**
 * Tabs appear in declaration order; each title is the label shown.
 */
private enum class CommerceContactTab(val title: String) {
    Recent("最近聊天"),
    Groups("群聊"),
    Friends("好友"),
    Following("我关注的"),
    Followers("粉丝"),
}
