package com.dalrorel.ty.data.api

/**
 * Private, so usable only inside this file; scheduleDayCount alone may be null.
 */
private data class DayNotesMeta(
    val notes: Map<Int, String>,
    val scheduleMode: String,
    val scheduleDayCount: Int?,
    val scheduleStartDate: String,
    val scheduleEndDate: String
)
