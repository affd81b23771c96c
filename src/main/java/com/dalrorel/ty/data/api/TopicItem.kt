/*
 * Gson-mapped topic entry; the follow flag is read from either "isfollow" or "isFollow", whichever
 * key the payload carries.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TopicItem(
    @SerializedName("tid") val tid: Long,
    @SerializedName("title") val title: String,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("join") val joinCount: Int = 0,
    @SerializedName(value = "isfollow", alternate = ["isFollow"]) val isfollow: Int = 0,
    @SerializedName("taward") val taward: Int = 0
)
