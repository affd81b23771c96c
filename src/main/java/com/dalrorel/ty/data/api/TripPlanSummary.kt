/*
 * Holds one trip plan summary with its counts, visibility, recommendation data, author and linked
 * activity; the @JsonAdapter annotation makes Gson build it through TripPlanSummaryAdapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(TripPlanSummaryAdapter::class)
data class TripPlanSummary(
    val id: Long = 0L,
    val uid: Long = 0L,
    val title: String = "新行程",
    val sourceUrl: String = "",
    val coverImageUrl: String = "",
    val dayCount: Int = 1,
    val nightCount: Int = 0,
    val placeCount: Int = 0,
    val updatedAt: Long = 0L,
    val visibility: Int = 1,
    val isRecommended: Boolean = false,
    val recommendWeight: Int = 0,
    val user: TripPlanUser? = null,
    val linkedActivity: ActiveListItem? = null
)
