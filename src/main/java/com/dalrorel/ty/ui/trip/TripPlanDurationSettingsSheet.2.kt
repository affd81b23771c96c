package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// Content of the sheet's boxed layout: a scrolling column with the duration and date-range
// pickers, capped at 86% of the available height, followed by the confirm button.
@Composable
private fun BoxWithConstraintsScope.TripPlanDurationSettingsSheetContent(
    daysScrollState: ScrollState,
    isFlexibleDays: MutableState<Boolean>,
    flexibleDays: MutableState<Int>,
    bpStart: LocalDate,
    bpEnd: LocalDate,
    formatter: DateTimeFormatter,
    formatterModel: DateTimeFormatter,
    bonusByDate: SnapshotStateMap<LocalDate, Boolean>,
    monthFirst: MutableState<YearMonth>,
    pickedStart: MutableState<LocalDate?>,
    pickedEnd: MutableState<LocalDate?>,
    boundary: MutableState<DateBoundary>,
    calendarCoordinates: MutableState<LayoutCoordinates?>,
    onConfirm: (TripPlanDurationSettings) -> Unit
) {
    // The sheet is capped at 86% of the height from the constraints scope; e.g. with 800dp
    // available the column grows to at most 688dp.
    val sheetMaxHeight = maxHeight * 0.86f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sheetMaxHeight),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(14.dp))

        // weight(1f) lets this scrolling column take whatever height remains once the button box
        // is measured, so the confirm button stays visible however long the pickers get.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(daysScrollState)
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            DurationHeaderRow(
                selected = isFlexibleDays.value,
                onToggle = { isFlexibleDays.value = it }
            )

            // Flexible mode swaps out the whole date-range UI, but the picked dates and boundary
            // stay in their states, so turning the toggle back restores the earlier selection.
            if (isFlexibleDays.value) {
                FlexibleDaysPickerSection(
                    value = flexibleDays.value,
                    onChange = { flexibleDays.value = it }
                )
            } else {
                Text(
                    text = tzText(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColor.fontt.copy(alpha = 0.72f)
                )

                DateBoundaryRow(
                    startDate = bpStart,
                    endDate = bpEnd,
                    boundary = boundary.value,
                    formatter = formatter,
                    onStartDateClick = { boundary.value = DateBoundary.Start },
                    onEndDateClick = { boundary.value = DateBoundary.End }
                )

                // The panel draws bpStart and bpEnd, not the picked values, so what it shows
                // depends on how the caller derives those from pickedStart and pickedEnd.
                DateCalendarPanel(
                    month = monthFirst.value,
                    formatter = formatterModel,
                    start = bpStart,
                    end = bpEnd,
                    bonusByDate = bonusByDate,
                    calendarCoordinates = calendarCoordinates.value,
                    onCalendarCoordinates = { calendarCoordinates.value = it },
                    onPickMonth = { monthFirst.value = monthFirst.value.plusMonths(it.toLong()) },
                    onPickDate = { date ->
                        when (boundary.value) {
                            // Picking a start collapses the range to that single day and moves
                            // focus to the end boundary, so the next tap extends the range instead
                            // of replacing the start again.
                            DateBoundary.Start -> {
                                pickedStart.value = date
                                pickedEnd.value = date
                                boundary.value = DateBoundary.End
                                monthFirst.value = YearMonth.from(date)
                            }
                            DateBoundary.End -> {
                                // When the tapped end falls before the chosen start, the two swap,
                                // so pickedStart never lies after pickedEnd. A tap on the start
                                // day itself leaves a one-day range.
                                pickedStart.value?.let { start ->
                                    if (date.isBefore(start)) {
                                        pickedStart.value = date
                                        pickedEnd.value = start
                                    } else {
                                        pickedEnd.value = date
                                    }
                                } ?: run {
                                    pickedStart.value = date
                                    pickedEnd.value = date
                                }
                                // The calendar follows the last tapped day, so a pick on a day
                                // shown from a neighbouring month switches the panel to that
                                // month.
                                monthFirst.value = YearMonth.from(date)
                            }
                        }
                    },
                    onPickRange = { start, end ->
                        pickedStart.value = start
                        pickedEnd.value = end
                        monthFirst.value = YearMonth.from(start)
                    },
                    onResetSelection = {
                        boundary.value = DateBoundary.Start
                    },
                    hintText = selectionHintText(boundary.value),
                    currentPeriodText = "${formatter.format(bpStart)} 至 ${formatter.format(bpEnd)}"
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The confirm payload carries both the flexible-day count and the picked dates
            // whichever mode is on; the dates may still be null if nothing was tapped.
            Button(
                onClick = {
                    onConfirm(
                        TripPlanDurationSettings(
                            isFlexibleDays.value,
                            flexibleDays.value,
                            pickedStart.value,
                            pickedEnd.value
                        )
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Black,
                    contentColor = Color.White
                )
            ) {
                Text(
                    tzText(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
