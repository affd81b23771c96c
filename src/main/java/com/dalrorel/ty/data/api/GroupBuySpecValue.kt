/*
 * Binds one spec value, its gsid and an optional image source from JSON.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class GroupBuySpecValue(
    @SerializedName("gsid") val gsid: Int,
    @SerializedName("spec_value") val specValue: String,
    @SerializedName("imgsrc") val imgsrc: String? = null
)
