/*
 * Binds one review media entry's type code and URL from JSON via Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class GroupBuyReviewMedia(
    @SerializedName("type") val type: Int,
    @SerializedName("url") val url: String
)
