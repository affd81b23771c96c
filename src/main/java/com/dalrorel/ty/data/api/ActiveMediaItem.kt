/*
 * One-field Gson model holding a media source string, read from the "src" key through the flexible
 * string adapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleStringAdapter

data class ActiveMediaItem(
    @SerializedName("src")
    @JsonAdapter(FlexibleStringAdapter::class)
    val src: String = ""
)
