/*
 * Search page data holding history entries and hot searches, each defaulting to an empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SearchPageData(
    @SerializedName("history") val history: List<SearchHistoryItem> = emptyList(),
    @SerializedName("hot") val hot: List<HotSearchItem> = emptyList(),
)
