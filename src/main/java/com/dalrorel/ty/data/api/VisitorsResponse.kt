/*
 * Wraps one page of visitors with the total count; visitors defaults to an empty list, currentPage
 * to 1 and pageSize to 20.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class VisitorsResponse(
    @SerializedName("visitors") val visitors: List<VisitorInfo> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("currentPage") val currentPage: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 20
)
