/*
 * Holds one transport segment being entered as plain strings plus optional coordinates, with
 * default values ready for a new entry.
 */
package com.dalrorel.ty.ui.trip

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Defaults are computed on each construction: travelDate is today as yyyy-MM-dd, and the times are
 * 09:00 and 11:00; the coordinates stay null until set.
 */
internal data class TripTransportSegmentDraft(
    val mode: TripTransportMode = TripTransportMode.Plane,
    val number: String = "",
    val travelDate: String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
    val departTime: String = LocalTime.of(9, 0).format(DateTimeFormatter.ofPattern("HH:mm")),
    val arriveTime: String = LocalTime.of(11, 0).format(DateTimeFormatter.ofPattern("HH:mm")),
    val fromName: String = "",
    val fromAddress: String = "",
    val toName: String = "",
    val toAddress: String = "",
    val note: String = "",
    val fromLatitude: Double? = null,
    val fromLongitude: Double? = null,
    val toLatitude: Double? = null,
    val toLongitude: Double? = null
)
