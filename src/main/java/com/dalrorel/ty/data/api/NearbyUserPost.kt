/*
 * Holds one post attached to a NearbyUser, decoded by Gson from the keys in each SerializedName.
 * Every property is nullable with a null default, so Kotlin generates a no-argument constructor,
 * and any key absent from the JSON stays null.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

/**
 * The key pid maps to id, and the owner's uid is kept in a separate field. width and height are
 * typed as String through FlexibleStringAdapter, so callers must parse them before any numeric
 * use.
 */
data class NearbyUserPost(
    @SerializedName("pid") @JsonAdapter(FlexibleLongAdapter::class) val id: Long? = null,
    @SerializedName("uid") @JsonAdapter(FlexibleLongAdapter::class) val uid: Long? = null,
    @SerializedName("ptype") @JsonAdapter(FlexibleIntAdapter::class) val ptype: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("imgsrc") val imgsrc: String? = null,
    @SerializedName("imgpack") val imgpack: String? = null,
    @SerializedName("viosrc") val viosrc: String? = null,
    @SerializedName("likenum") @JsonAdapter(FlexibleIntAdapter::class) val likenum: Int? = null,
    @SerializedName("isvio") @JsonAdapter(FlexibleIntAdapter::class) val isvio: Int? = null,
    @SerializedName("vioinfo") val vioinfo: String? = null,
    @SerializedName("atime") @JsonAdapter(FlexibleIntAdapter::class) val atime: Int? = null,
    @SerializedName("width") @JsonAdapter(FlexibleStringAdapter::class) val width: String? = null,
    @SerializedName("height") @JsonAdapter(FlexibleStringAdapter::class) val height: String? = null
)
