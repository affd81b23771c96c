/*
 * Holds one team chat message as read by Gson from JSON, with the ids, sender, content and message
 * type. The numeric ids and the time are read through FlexibleLongAdapter. Sending time, post and
 * product ids default to 0, while media, revoke flag and pat data may be null. The revoke state is
 * read through isRevoked.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 群聊消息
 */
data class TeamChatMessage(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long,
    
    @SerializedName("team_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val teamId: Long,
    
    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long,
    
    @SerializedName("uname")
    val uname: String,
    
    @SerializedName("avatar")
    val avatar: String,
    
    @SerializedName("content")
    val content: String,
    
    @SerializedName("msg_type")
    val msgType: Int,
    
    @SerializedName("media_src")
    val mediaSrc: String? = null,
    
    @SerializedName("atime")
    @JsonAdapter(FlexibleLongAdapter::class)
    val atime: Long = 0,
    
    @SerializedName("post_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val postId: Long = 0,
    
    @SerializedName("prd_id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val prdId: Long = 0,
    
    @SerializedName("is_revoke")
    val isRevoke: Int? = null,  // 1=已撤回
    
    @SerializedName("patpat")
    val patpat: PatPatMessageData? = null
) {
    /**
     * Only the value 1 counts as revoked: null is treated as 0 and gives false, and so does any
     * other number, such as 2.
     */
    val isRevoked: Boolean get() = (isRevoke ?: 0) == 1
}
