/*
 * Editable stay draft with dates held as ISO yyyy-MM-dd strings. Its defaults check in today and
 * out tomorrow, computed when each instance is built, with no coordinates until they are set.
 */
package com.dalrorel.ty.ui.trip

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal data class TripStaySegmentDraft(
    val name: String = "",
    val address: String = "",
    val note: String = "",
    val checkInDate: String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
    val checkOutDate: String = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE),
    val latitude: Double? = null,
    val longitude: Double? = null
)
