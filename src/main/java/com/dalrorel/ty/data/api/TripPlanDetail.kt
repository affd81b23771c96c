/*
 * Models one trip plan: identity, source and import metadata, counts, visibility, transport
 * preferences, schedule settings, per-day notes keyed by integer, owner, collaboration and
 * linked-activity summaries, and its place items. Every property has a default, so a plan can be
 * built from partial data.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter

/**
 * Gson converts this type through TripPlanDetailAdapter instead of reflective field mapping, so
 * the defaults below apply only where that adapter relies on them.
 */
@JsonAdapter(TripPlanDetailAdapter::class)
data class TripPlanDetail(
    val id: Long = 0L,
    val uid: Long? = null,
    val title: String = "新行程",
    val sourceUrl: String = "",
    val coverImageUrl: String = "",
    val rawText: String = "",
    val dayCount: Int = 1,
    val nightCount: Int = 0,
    val placeCount: Int = 0,
    val importModel: String = "",
    val importModelVersion: String = "",
    val importConfidence: Double = 0.0,
    val rawTextHash: String = "",
    val visibility: Int = 1,
    val isRecommended: Boolean = false,
    val recommendWeight: Int = 0,
    val preferredLongTransportMode: String = "drive",
    val preferredShortTransportMode: String = "walk",
    val autoMapStartPoint: Boolean = true,
    val dayNotes: Map<Int, String> = emptyMap(),
    val scheduleMode: String = "days",
    val scheduleDayCount: Int? = null,
    val scheduleStartDate: String = "",
    val scheduleEndDate: String = "",
    val updatedAt: Long = 0L,
    val user: TripPlanUser? = null,
    val collaboration: TripPlanCollaborationSummary? = null,
    val linkedActivity: ActiveListItem? = null,
    val items: List<TripPlanPlaceItem> = emptyList()
)
