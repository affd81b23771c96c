/*
 * Gson maps is_live, schema and error_msg into nullable fields that stay null when absent, and
 * is_live is parsed by FlexibleBooleanAdapter instead of Gson's default boolean handling.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleBooleanAdapter

data class DouyinLiveSchemaResponse(
    @JsonAdapter(FlexibleBooleanAdapter::class)
    @SerializedName("is_live")
    val isLive: Boolean? = null,
    @SerializedName("schema")
    val schema: String? = null,
    @SerializedName("error_msg")
    val errorMsg: String? = null
)
