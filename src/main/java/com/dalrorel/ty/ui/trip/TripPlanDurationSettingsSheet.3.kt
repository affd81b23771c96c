package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate
import java.time.YearMonth

@Composable
private fun DurationHeaderRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "你想去多久？",
            color = ThemeColor.font,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "天数",
                color = ThemeColor.fontt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(8.dp))
            IosStyleToggle(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

private fun onDayToggleChanged(
    dayToggleOn: MutableState<Boolean>,
    nextValue: Boolean
) {
    dayToggleOn.value = nextValue
}

private fun onDayCountChanged(
    dayCount: MutableState<Int>,
    nextValue: Int
) {
    dayCount.value = nextValue
}

private fun onStartBoundaryClick(selectingBoundary: MutableState<DateBoundary>) {
    selectingBoundary.value = DateBoundary.Start
}

private fun onEndBoundaryClick(selectingBoundary: MutableState<DateBoundary>) {
    selectingBoundary.value = DateBoundary.End
}

private fun onCoordinatesChanged(
    coordinatesState: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates
) {
    coordinatesState.value = coordinates
}

private fun onMonthStep(
    visibleMonth: MutableState<YearMonth>,
    offset: Int
) {
    // YearMonth.plusMonths rolls the year over, so stepping +1 from December shows January of the
    // next year.
    visibleMonth.value = visibleMonth.value.plusMonths(offset.toLong())
}

// Taps alternate between picking the start and the end of the range.
private fun onDateSelected(
    visibleMonth: MutableState<YearMonth>,
    selectingBoundary: MutableState<DateBoundary>,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    selectedDate: LocalDate
) {
    // Jumping to the tapped date's month keeps the picked day on screen when it was tapped in a
    // neighbouring month's overflow cells.
    visibleMonth.value = YearMonth.from(selectedDate)
    when (selectingBoundary.value) {
        DateBoundary.Start -> {
            startDate.value = selectedDate
            // Moving the start past the current end drags the end along, so startDate is never
            // after endDate; e.g. range 3–5, new start 8 gives 8–8.
            if (endDate.value.isBefore(selectedDate)) {
                endDate.value = selectedDate
            }
            selectingBoundary.value = DateBoundary.End
        }
        DateBoundary.End -> {
            // A tapped end earlier than the start collapses the range to that single day instead
            // of swapping, and the next tap picks a start again.
            if (selectedDate.isBefore(startDate.value)) {
                startDate.value = selectedDate
                endDate.value = selectedDate
            } else {
                endDate.value = selectedDate
            }
            // Flipping back to Start here is what makes taps alternate; without it every later tap
            // would only move the end.
            selectingBoundary.value = DateBoundary.Start
        }
    }
}

private fun onRangeSelected(
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    visibleMonth: MutableState<YearMonth>,
    firstDate: LocalDate,
    secondDate: LocalDate
) {
    // The two dates may arrive in either order (e.g. a drag from the 9th back to the 4th), so they
    // are sorted before storing; equal dates give a one-day range.
    val orderedStart = minOf(firstDate, secondDate)
    val orderedEnd = maxOf(firstDate, secondDate)
    startDate.value = orderedStart
    endDate.value = orderedEnd
    // The visible month follows firstDate, not orderedStart, so the calendar stays where the
    // gesture began.
    visibleMonth.value = YearMonth.from(firstDate)
}

private fun onSelectionReset(selectingBoundary: MutableState<DateBoundary>) {
    selectingBoundary.value = DateBoundary.Start
}

private fun confirmSelection(
    onConfirm: (TripPlanScheduleSelection) -> Unit,
    dayToggleOn: MutableState<Boolean>,
    dayCount: MutableState<Int>,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>
) {
    // Both the day count and the date range are passed even when only one is in use; dayToggleOn
    // tells the receiver which one applies.
    onConfirm(
        TripPlanScheduleSelection(
            dayToggleOn = dayToggleOn.value,
            dayCount = dayCount.value,
            startDate = startDate.value,
            endDate = endDate.value
        )
    )
}
