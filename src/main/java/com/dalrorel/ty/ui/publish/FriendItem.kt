package com.dalrorel.ty.ui.publish

// Friend entry with basic profile info
data class FriendItem(
    val uid: Long,
    val nickname: String,
    val avatar: String,
    val istla: Int = 0,
    val isCompany: Int = 0
)
