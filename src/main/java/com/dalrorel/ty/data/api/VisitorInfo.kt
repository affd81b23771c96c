/*
 * Describes one visitor entry for Gson: uid and uname have no defaults, while avatar, tyid and
 * visitTime may be null and istla and visitCount default to 0.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class VisitorInfo(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val uname: String,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("tyid") val tyid: String? = null,
    @SerializedName("istla") val istla: Int = 0,
    @SerializedName("visit_time") val visitTime: String? = null,
    @SerializedName("visit_count") val visitCount: Int = 0
)
