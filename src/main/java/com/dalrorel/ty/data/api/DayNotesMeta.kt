package com.dalrorel.ty.data.api

/**
 * scheduleDayCount alone may be null.
 */
internal data class DayNotesMeta(
    val notes: Map<Int, String>,
    val scheduleMode: String,
    val scheduleDayCount: Int?,
    val scheduleStartDate: String,
    val scheduleEndDate: String
)
