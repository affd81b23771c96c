/*
 * Holds one receiver's entry in a batch message as JSON parsed by Gson, with each property bound
 * to the snake_case key named in its @SerializedName annotation.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * sendTime and readTime are nullable Int, so a missing or null timestamp stays null.
 */
data class BatchMessageDetail(
    @SerializedName("id")
    val id: Int,

    @SerializedName("receiver_uid")
    val receiverUid: Long,

    @SerializedName("uname")
    val uname: String? = null,

    @SerializedName("avatar")
    val avatar: String? = null,

    @SerializedName("status")
    val status: String = "",

    @SerializedName("error_msg")
    val errorMsg: String? = null,

    @SerializedName("send_time")
    val sendTime: Int? = null,

    @SerializedName("read_status")
    val readStatus: Int = 0,

    @SerializedName("read_time")
    val readTime: Int? = null
)
