/*
 * Gson model pairing pid, image and text fields with uid, uname and avatar; each numeric field is
 * read through a flexible adapter instead of Gson's default number parsing.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

data class NotificationPostInfo(
    @SerializedName("pid") @JsonAdapter(FlexibleLongAdapter::class) val pid: Long,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("isvio") @JsonAdapter(FlexibleIntAdapter::class) val isvio: Int = 0,
    @SerializedName("ptype") @JsonAdapter(FlexibleIntAdapter::class) val ptype: Int = 0,
    @SerializedName("viosrc") val viosrc: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long = 0,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null
)
