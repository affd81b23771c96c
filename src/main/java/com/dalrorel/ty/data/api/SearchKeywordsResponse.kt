/*
 * Wraps a keyword list; a missing keywords field gives an empty list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SearchKeywordsResponse(
    @SerializedName("keywords") val keywords: List<SearchKeyword> = emptyList(),
)
