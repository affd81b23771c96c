/*
 * Result of decodeDayNotesMeta: per-day notes keyed by day index, plus schedule settings.
 */
package com.dalrorel.ty.data.api

internal data class TripPlanVersionDayNotesMeta(
    val notes: Map<Int, String>,
    val scheduleMode: String,
    val scheduleDayCount: Int?,
    val scheduleStartDate: String,
    val scheduleEndDate: String
)
