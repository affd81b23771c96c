/*
 * Tabs of the contact picker. Each one pairs a display title with a drawable icon resource shown
 * beside it.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.R

internal enum class CommerceContactTab(val title: String, val iconResId: Int) {
    Recent("最近聊天", R.drawable.ic_comments),
    Groups("群聊", R.drawable.ic_tab_chat),
    Friends("好友", R.drawable.ic_tab_my),
    Following("我关注的", R.drawable.ic_follow),
    Followers("粉丝", R.drawable.ic_heart),
}
