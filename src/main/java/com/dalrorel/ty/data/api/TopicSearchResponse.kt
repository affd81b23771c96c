/*
 * Gson wrapper for a topic search reply holding a nullable list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class TopicSearchResponse(
    @SerializedName("list") val list: List<TopicItem>? = null
)
