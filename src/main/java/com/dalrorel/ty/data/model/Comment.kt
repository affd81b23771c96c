package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 评论
 */
data class Comment(
    @SerializedName("cid")
    val id: Long,

    @SerializedName("uid")
    val userId: Long,

    @SerializedName("uname")
    val userName: String,

    @SerializedName("avatar")
    val userAvatar: String,

    @SerializedName("content")
    val content: String,

    @SerializedName("atime")
    val createTime: String,

    @SerializedName("reply")
    val replyCount: Int? = null,

    @SerializedName("replys")
    val replies: List<CommentReply>? = null
)
