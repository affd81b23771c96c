/*
 * Describes one follow-list entry parsed by Gson, mapping each JSON key through @SerializedName.
 * Only uid is non-nullable; every other field may be absent and read as null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from their keys for is_company, isfollow and self; self arrives as a
 * Boolean while the other flags are Int.
 */
data class FollowListItem(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val uname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("intro") val intro: String? = null,
    @SerializedName("tyid") val tyid: String? = null,
    @SerializedName("istla") val istla: Int? = null,
    @SerializedName("is_company") val isCompany: Int? = null,
    @SerializedName("isfollow") val isFollow: Int? = null,
    @SerializedName("self") val isSelf: Boolean? = null,
    @SerializedName("stat") val stat: Int? = null,
    @SerializedName("atime") val atime: Long? = null,
    @SerializedName("mtime") val mtime: Long? = null
)
