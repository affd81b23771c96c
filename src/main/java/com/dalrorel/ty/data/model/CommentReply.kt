package com.dalrorel.ty.data.model

import com.google.gson.annotations.SerializedName

/**
 * 评论回复
 */
data class CommentReply(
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

    @SerializedName("pcid")
    val parentCommentId: Long? = null,

    @SerializedName("tcid")
    val targetCommentId: Long? = null,

    @SerializedName("tpcid")
    val threadCommentId: Long? = null,

    @SerializedName("pctype")
    val replyType: Int? = null
)
