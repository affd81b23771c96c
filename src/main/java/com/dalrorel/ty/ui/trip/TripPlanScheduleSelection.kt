/*
 * Value holding a schedule choice: flexible-days flag, day count, optional dates.
 */
package com.dalrorel.ty.ui.trip

import java.time.LocalDate

data class TripPlanScheduleSelection(
    val isFlexibleDays: Boolean,
    val dayCount: Int,
    val startDate: LocalDate?,
    val endDate: LocalDate?,
)
