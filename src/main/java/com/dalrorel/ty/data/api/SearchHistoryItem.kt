/*
 * One search history entry, mapped from the JSON hid and word fields.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SearchHistoryItem(
    @SerializedName("hid") val hid: String,
    @SerializedName("word") val word: String,
)
