package com.dalrorel.ty.ui.trip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.api.TripPlanDetail
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

private enum class DateBoundary {
    Start,
    End,
}

private val DayCellSize = 40.dp
private val DayRowSelectPadding = 2.dp

// Draws the range band behind a day cell: full width inside the range, right half on the start day, left half on the end day.
private fun DrawScope.drawRangeHighlight(
    isFullHighlight: Boolean,
    isStartHighlight: Boolean,
    isSingleHighlight: Boolean,
    isEndHighlight: Boolean,
    canvas: DrawScope
) {
    val circleSize = canvas.run { DayCellSize.toPx() }
    val circlePadding = canvas.run { DayRowSelectPadding.toPx() }
    val rangeColor = Color.Black.copy(alpha = 0.72f)

    when {
        isFullHighlight -> {
            canvas.drawRect(
                color = rangeColor,
                topLeft = Offset(0f, circlePadding),
                size = androidx.compose.ui.geometry.Size(canvas.size.width, circleSize),
            )
        }

        // A single-day range has no band, only the circle, so the half-band branches are skipped
        // for it.
        isStartHighlight && !isSingleHighlight -> {
            canvas.drawRect(
                color = rangeColor,
                topLeft = Offset(canvas.size.width / 2f, circlePadding),
                size = androidx.compose.ui.geometry.Size(canvas.size.width / 2f, circleSize),
            )
        }

        isEndHighlight && !isSingleHighlight -> {
            canvas.drawRect(
                color = rangeColor,
                topLeft = Offset(0f, circlePadding),
                size = androidx.compose.ui.geometry.Size(canvas.size.width / 2f, circleSize),
            )
        }
    }
}

private fun DrawScope.drawSelectionCircle(
    canvas: DrawScope
) {
    canvas.drawCircle(
        color = Color.Black,
    )
}

private fun buildCalendarCells(month: YearMonth): List<LocalDate?> {
    // Shifts java.time's Monday=1..Sunday=7 to a Sunday-first week, so Sunday gives 0 and Saturday
    // 6. A month starting on Wednesday gets 3 leading null cells.
    val firstDayOfWeek = month.atDay(1).dayOfWeek.value % 7 // Monday = 1 ... Sunday = 0
    val daysInMonth = month.lengthOfMonth()
    val cells = mutableListOf<LocalDate?>()
    repeat(firstDayOfWeek) {
        cells.add(null)
    }
    for (day in 1..daysInMonth) {
        cells.add(month.atDay(day))
    }
    // Pads with trailing nulls to a multiple of 7 so every week row is complete. A 31-day month
    // starting Saturday needs 6 + 31 = 37 cells, padded to 42.
    while (cells.size % 7 != 0) {
        cells.add(null)
    }
    return cells
}

private fun dateAt(bounds: Map<LocalDate, Rect>, offset: Offset): LocalDate? {
    // When rectangles overlap, the first matching entry in map iteration order wins. A point
    // outside every cell yields null.
    return bounds.entries.firstOrNull { it.value.contains(offset) }?.key
}

private fun selectionHintText(boundary: DateBoundary): String {
    return if (boundary == DateBoundary.Start) {
        "下一步：点选起始日期"
    } else {
        "下一步：点选结束日期"
    }
}

private fun tzText(): String {
    // Uses the device zone's offset at the current instant, so the text can change across
    // daylight-saving transitions.
    val offsetSeconds = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds
    // Integer division drops minutes, so a +5:30 zone shows as +5:00. A negative offset already
    // carries its own minus sign, so only non-negative hours get the "+" prefix.
    val hours = offsetSeconds / 3600
    val prefix = if (hours >= 0) "+" else ""
    return "时区: 北京 GMT $prefix$hours:00"
}

private fun computeScheduleDayCountLocal(detail: TripPlanDetail): Int {
    if (detail.scheduleMode == "dates") {
        val start = parseLocalDate(detail.scheduleStartDate)
        val end = parseLocalDate(detail.scheduleEndDate)
        if (start != null && end != null) {
            // The range is inclusive of both ends, hence +1: 2024-03-01 to 2024-03-03 gives 3
            // days. An end before the start gives a count of 0 or less, which falls through to the
            // stored count.
            val dayCount = (ChronoUnit.DAYS.between(start, end).toInt() + 1)
            if (dayCount > 0) return dayCount
        }
    }
    // Falls back to scheduleDayCount, then dayCount, and never returns less than 1.
    return maxOf(1, detail.scheduleDayCount ?: detail.dayCount)
}

private fun parseLocalDate(raw: String): LocalDate? {
    val value = raw.trim()
    if (value.isBlank()) return null
    // Expects ISO yyyy-MM-dd. Malformed text yields null instead of throwing.
    return runCatching { LocalDate.parse(value) }.getOrNull()
}

private fun selectStartDate(state: MutableState<LocalDate?>, date: LocalDate?) {
    state.value = date
}

private fun selectEndDate(state: MutableState<LocalDate?>, date: LocalDate?) {
    state.value = date
}

private fun setViewMonth(state: MutableState<YearMonth>, month: YearMonth) {
    state.value = month
}

private fun setActiveBoundary(state: MutableState<DateBoundary>, boundary: DateBoundary) {
    state.value = boundary
}

private fun setAnchorCoordinates(state: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) {
    state.value = coordinates
}

private fun trackColorValue(state: State<Color>): Color {
    return state.value
}

private fun thumbColorValue(state: State<Color>): Color {
    return state.value
}

private fun thumbOffsetValue(state: State<Dp>): Dp {
    return state.value
}

private fun setCalendarDate(state: MutableState<LocalDate?>, date: LocalDate?) {
    state.value = date
}
