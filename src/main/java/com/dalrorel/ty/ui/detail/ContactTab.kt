/*
 * Defines the five contact tabs in declaration order, each with its display title.
 */
package com.dalrorel.ty.ui.detail

enum class ContactTab(val title: String) {
    Recent("最近聊天"),
    Groups("群聊"),
    Friends("好友"),
    Following("我关注的"),
    Followers("粉丝")
}
