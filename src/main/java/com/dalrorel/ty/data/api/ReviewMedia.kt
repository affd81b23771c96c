/*
 * Gson model of one review media item: a type code and its URL.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class ReviewMedia(
    @SerializedName("type") val type: Int = 0,
    @SerializedName("url") val url: String = "",
)
