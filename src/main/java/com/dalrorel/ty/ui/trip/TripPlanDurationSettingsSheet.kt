/*
 * Shows a modal bottom sheet where the user sets a trip's length, either as a day count on a wheel
 * or as a start and end date on a month calendar, and passes the result to onConfirm. All editable
 * state is created in TripPlanDurationSettingsSheet and handed down as MutableState objects, and
 * small top-level handlers write to it from the UI callbacks. Taps on the calendar alternate
 * between setting the start and the end, tracked by a DateBoundary value. Each day cell records
 * its rectangle in a shared map, and the grid's drag detector looks positions up in that map to
 * turn a drag into a range. Confirming sends the mode, the day count and both dates together.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
fun TripPlanDurationSettingsSheet(
    detail: TripPlanDetail,
    onDismiss: () -> Unit,
    onConfirm: (TripPlanScheduleSelection) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val today = remember { LocalDate.now() }
    // Falls back to today when the stored start date is blank or not ISO yyyy-MM-dd; keyed on
    // detail.id so opening a different plan re-reads it.
    val initialStart = remember(detail.id) { parseLocalDate(detail.scheduleStartDate) ?: today }
    // A missing or unparsable end date becomes the start date, giving a one-day range rather than
    // a null.
    val initialEnd = remember(detail.id) { parseLocalDate(detail.scheduleEndDate) ?: initialStart }

    // Day-count mode is the default: only a scheduleMode of exactly "dates" opens the sheet in
    // date-range mode.
    val modeState = remember(detail.id) { mutableStateOf(detail.scheduleMode != "dates") }
    // computeScheduleDayCountLocal already returns at least 1, so the coercion only repeats that
    // floor for the wheel's 1-based range.
    val dayCountState = remember(detail.id) { mutableStateOf(computeScheduleDayCountLocal(detail).coerceAtLeast(1)) }
    val startDateState = remember(detail.id) { mutableStateOf(initialStart) }
    val endDateState = remember(detail.id) { mutableStateOf(initialEnd) }
    val monthState = remember(detail.id) { mutableStateOf(YearMonth.from(initialStart)) }
    // Not keyed on detail.id, so the next-tap target and the cell map outlive a change of plan;
    // the map is keyed by date, so stale entries only matter if the same dates are shown again.
    val boundaryState = remember { mutableStateOf(DateBoundary.Start) }
    // Filled by CalendarDayCell with each cell's rectangle in grid coordinates and read by the
    // drag detector; entries for earlier months are never removed.
    val boundsMap = remember { androidx.compose.runtime.mutableStateMapOf<LocalDate, Rect>() }
    // Holds the day grid's LayoutCoordinates so cells can measure themselves relative to the grid
    // instead of their own week row.
    val coordinatesState = remember { mutableStateOf<androidx.compose.ui.layout.LayoutCoordinates?>(null) }

    val isoFormatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA) }
    val monthFormatter = remember { DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA) }

    // Reading the states here subscribes this composable, so any date change recomposes the sheet
    // with new bounds.
    val start = startDateValue(startDateState)
    val end = endDateValue(endDateState)
    // minOf/maxOf keep the cards and summary in order even when the stored plan had its end before
    // its start; the handlers themselves keep start no later than end after any tap or drag.
    val minDate = minOf(start, end)
    val maxDate = maxOf(start, end)

    val scrollState = rememberScrollState()
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // half-way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg,
    ) {
        // BoxWithConstraints is needed so SheetBoxContent can size the column from the available
        // maxHeight.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            SheetBoxContent(
                scrollState, modeState, dayCountState, minDate, maxDate, isoFormatter, monthFormatter,
                boundsMap, monthState, startDateState, endDateState, boundaryState, coordinatesState,
                onConfirm, this
            )
        }
    }
}

// Accessors for the sheet's remembered state.
private fun modeValue(state: MutableState<Boolean>): Boolean = state.value

private fun setModeValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dayCountValue(state: MutableState<Int>): Int = state.value

private fun setDayCountValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun startDateValue(state: MutableState<LocalDate>): LocalDate = state.value

private fun endDateValue(state: MutableState<LocalDate>): LocalDate = state.value

private fun monthValue(state: MutableState<YearMonth>): YearMonth = state.value

private fun boundaryValue(state: MutableState<DateBoundary>): DateBoundary = state.value

private fun coordinatesValue(state: MutableState<androidx.compose.ui.layout.LayoutCoordinates?>): androidx.compose.ui.layout.LayoutCoordinates? = state.value

// Content of the sheet's boxed layout: a scrolling column with the duration and date-range
// pickers, capped at 86% of the available height, followed by the confirm button.
@Composable
private fun SheetBoxContent(
    daysScrollState: ScrollState,
    isFlexibleDays: MutableState<Boolean>,
    flexibleDays: MutableState<Int>,
    bpStart: LocalDate,
    bpEnd: LocalDate,
    formatter: DateTimeFormatter,
    formatterModel: DateTimeFormatter,
    dayCellBounds: SnapshotStateMap<LocalDate, Rect>,
    monthFirst: MutableState<YearMonth>,
    pickedStart: MutableState<LocalDate>,
    pickedEnd: MutableState<LocalDate>,
    boundary: MutableState<DateBoundary>,
    calendarCoordinates: MutableState<LayoutCoordinates?>,
    onConfirm: (TripPlanScheduleSelection) -> Unit,
    boxScope: BoxWithConstraintsScope
) {
    // Caps the sheet's content at 86% of the height the sheet offers; for example, 800dp available
    // gives a 688dp limit.
    val sheetMaxHeight = boxScope.maxHeight * 0.86f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = sheetMaxHeight),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(14.dp))

        // weight(1f) lets the scrolling area take whatever height the cap leaves after the top
        // spacer and the confirm button, so the button stays visible while the pickers scroll.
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
                checked = modeValue(isFlexibleDays),
                onCheckedChange = { onDayToggleChanged(isFlexibleDays, it) }
            )

            // Only one section is composed at a time, but the day count and dates live above this
            // composable, so switching modes keeps both selections.
            if (modeValue(isFlexibleDays)) {
                FlexibleDaysPickerSection(
                    selectedDay = dayCountValue(flexibleDays),
                    onDaysChange = { onDayCountChanged(flexibleDays, it) }
                )
            } else {
                // tzText builds its offset from the device's default zone each time this composes.
                Text(
                    text = tzText(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ThemeColor.fontt.copy(alpha = 0.72f)
                )

                DateBoundaryRow(
                    startDate = bpStart,
                    endDate = bpEnd,
                    selectedBoundary = boundaryValue(boundary),
                    dateFormatter = formatter,
                    onStartClick = { onStartBoundaryClick(boundary) },
                    onEndClick = { onEndBoundaryClick(boundary) }
                )

                // The panel gets the ordered bpStart/bpEnd for drawing but writes through
                // pickedStart/pickedEnd, whose order the tap and drag handlers keep.
                DateCalendarPanel(
                    month = monthValue(monthFirst),
                    monthFormatter = formatterModel,
                    selectedStart = bpStart,
                    selectedEnd = bpEnd,
                    dayCellBounds = dayCellBounds,
                    coordinates = coordinatesValue(calendarCoordinates),
                    onCoordinatesChange = { onCoordinatesChanged(calendarCoordinates, it) },
                    onMonthChange = { onMonthStep(monthFirst, it) },
                    onDateClick = { onDateSelected(monthFirst, boundary, pickedStart, pickedEnd, it) },
                    onRangeDrag = { first, second -> onRangeSelected(pickedStart, pickedEnd, monthFirst, first, second) },
                    onDragEnd = { onSelectionReset(boundary) },
                    summaryLabel = selectionHintText(boundaryValue(boundary)),
                    summaryValue = "${formatter.format(bpStart)} 至 ${formatter.format(bpEnd)}"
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
            // The confirm payload carries both the day count and the picked dates whichever mode
            // is on; isFlexibleDays tells the receiver which one applies.
            Button(
                onClick = { confirmSelection(onConfirm, isFlexibleDays, flexibleDays, pickedStart, pickedEnd) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Black,
                    contentColor = Color.White
                ),
                content = ComposableSingletonsTripPlanDurationSettingsSheetKt.`lambda$-676404546`
            )
        }
    }
}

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
            // The toggle's checked state is the day-count mode flag; turning it on shows the
            // wheel, turning it off shows the calendar.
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
    // plusMonths handles year rollover, so stepping forward from December lands on January of the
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
    // Keeps the calendar on the tapped date's month.
    visibleMonth.value = YearMonth.from(selectedDate)
    when (selectingBoundary.value) {
        DateBoundary.Start -> {
            startDate.value = selectedDate
            // Picking a start later than the current end drags the end along, e.g. range 3rd–5th
            // and a start tap on the 10th gives 10th–10th.
            if (endDate.value.isBefore(selectedDate)) {
                endDate.value = selectedDate
            }
            selectingBoundary.value = DateBoundary.End
        }
        DateBoundary.End -> {
            // An end tap before the start collapses the range to that single day, e.g. start on
            // the 8th and end tap on the 4th gives 4th–4th; the next tap then sets a start again.
            if (selectedDate.isBefore(startDate.value)) {
                startDate.value = selectedDate
                endDate.value = selectedDate
            } else {
                endDate.value = selectedDate
            }
            selectingBoundary.value = DateBoundary.Start
        }
    }
}

/**
 * Called on every drag movement with the anchor cell and the cell under the finger; ordering with
 * minOf/maxOf means dragging backwards from the 10th to the 6th yields 6th–10th.
 */
private fun onRangeSelected(
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>,
    visibleMonth: MutableState<YearMonth>,
    firstDate: LocalDate,
    secondDate: LocalDate
) {
    val orderedStart = minOf(firstDate, secondDate)
    val orderedEnd = maxOf(firstDate, secondDate)
    startDate.value = orderedStart
    endDate.value = orderedEnd
    // Uses the anchor's month, which is the month the drag began in because hit-testing is limited
    // to the shown month.
    visibleMonth.value = YearMonth.from(firstDate)
}

private fun onSelectionReset(selectingBoundary: MutableState<DateBoundary>) {
    selectingBoundary.value = DateBoundary.Start
}

/**
 * Sends the raw picked states, not the min/max values used for display.
 */
private fun confirmSelection(
    onConfirm: (TripPlanScheduleSelection) -> Unit,
    dayToggleOn: MutableState<Boolean>,
    dayCount: MutableState<Int>,
    startDate: MutableState<LocalDate>,
    endDate: MutableState<LocalDate>
) {
    onConfirm(
        TripPlanScheduleSelection(
            isFlexibleDays = dayToggleOn.value,
            dayCount = dayCount.value,
            startDate = startDate.value,
            endDate = endDate.value
        )
    )
}

// iOS-style on/off switch with an animated track colour and thumb position.
@Composable
private fun IosStyleToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val isDarkTheme = com.dalrorel.ty.ui.theme.ThemeManager.isDarkTheme(isSystemInDarkTheme())
    // The track turns dark grey when on; when off it uses a darker grey in dark theme and a light
    // grey otherwise, animating between colours.
    val background = animateColorAsState(
        targetValue = if (checked) Color(0xFF262626) else if (isDarkTheme) Color(0xFF3A3A3C) else Color(0xFFE5E5EA),
        label = "toggleTrack",
    ).value
    val thumbColor = animateColorAsState(
        targetValue = com.dalrorel.ty.ui.theme.ThemeColor.fontf,
        label = "toggleThumb",
    ).value
    // The track is 52dp wide with 2dp padding, leaving 48dp inside; the 28dp thumb therefore
    // slides 48 − 28 = 20dp to reach the right edge.
    val thumbOffset = animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        label = "toggleOffset",
    ).value

    Box(
        modifier = Modifier
            .width(52.dp)
            .height(32.dp)
            .background(background, RoundedCornerShape(16.dp))
            .clickable { onCheckedChange(!checked) }
            .padding(2.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .offset(x = thumbOffset)
                .background(thumbColor, CircleShape),
        )
    }
}

@Composable
private fun FlexibleDaysPickerSection(
    selectedDay: Int,
    onDaysChange: (Int) -> Unit,
) {
    val isDarkTheme = com.dalrorel.ty.ui.theme.ThemeManager.isDarkTheme(isSystemInDarkTheme())
    // The wheel area is 392dp tall and the highlight band is 100dp, matching the height given for
    // one centred row.
    val pickerHeight = 392.dp
    val dayItemHeight = 100.dp

    // The 620dp minimum height keeps this section at least that tall even though the wheel itself
    // takes 392dp plus spacers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 620.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(42.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(pickerHeight)
                .padding(horizontal = 2.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(pickerHeight)
                    .background(
                        color = com.dalrorel.ty.ui.theme.ThemeColor.surface,
                        shape = RoundedCornerShape(24.dp),
                    ),
            )
            // Highlight band behind the centred (selected) row of the wheel.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(dayItemHeight)
                    .padding(horizontal = 12.dp)
                    .background(
                        color = com.dalrorel.ty.ui.theme.ThemeColor.font.copy(
                            alpha = if (isDarkTheme) 0.10f else 0.08f,
                        ),
                        shape = RoundedCornerShape(22.dp),
                    ),
            )
            // Offers 1 to 30 days, showing five rows at once; the selected value flows back
            // through onDaysChange into the sheet's day-count state.
            IntWheelPicker(
                range = 1..30,
                selected = selectedDay,
                onSelected = onDaysChange,
                modifier = Modifier
                    .align(Alignment.Center)
                    .height(pickerHeight)
                    .fillMaxWidth(),
                visibleCount = 5,
                itemTextSize = 58.sp,
                selectedTextColor = com.dalrorel.ty.ui.theme.ThemeColor.fontt,
                textColor = com.dalrorel.ty.ui.theme.ThemeColor.font.copy(
                    alpha = if (isDarkTheme) 0.98f else 0.95f,
                ),
                selectedFontWeight = FontWeight.SemiBold,
                dividerColor = Color.Transparent,
            )
        }
        Spacer(modifier = Modifier.height(30.dp))
    }
}

// Start and end date boundary row and the tappable cards inside it.

@Composable
private fun DateBoundaryRow(
    startDate: LocalDate,
    endDate: LocalDate,
    selectedBoundary: DateBoundary,
    dateFormatter: DateTimeFormatter,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit
) {
    // Both cards get weight 1, so they split the row width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        DateBoundaryCard(
            label = "起始日期",
            dateText = startDate.format(dateFormatter),
            selected = selectedBoundary == DateBoundary.Start,
            onClick = onStartClick,
            modifier = Modifier.weight(1f)
        )
        DateBoundaryCard(
            label = "结束日期",
            dateText = endDate.format(dateFormatter),
            selected = selectedBoundary == DateBoundary.End,
            onClick = onEndClick,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun DateBoundaryCard(
    label: String,
    dateText: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card for the boundary the next tap will set gets a 2dp accent border; the other gets a
    // faint 1dp border.
    val borderColor = if (selected) ThemeColor.accent else ThemeColor.font.copy(alpha = 0.10f)
    val borderWidth = if (selected) 2.dp else 1.dp
    Column(
        modifier = modifier
            .background(color = ThemeColor.shopBg, shape = RoundedCornerShape(14.dp))
            .border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = ThemeColor.fontt.copy(alpha = 0.72f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = dateText,
            color = ThemeColor.font,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// DateCalendarPanel draws a month header with navigation, weekday labels, the
// day grid with drag-to-select range handling, and the summary label and value texts.
// Members used here that are declared elsewhere in this file:
//   fun dateAt(map: Map<LocalDate, Rect>, offset: Offset): LocalDate?
//   fun CircleNavButton(vector: ImageVector, onClick: () -> Unit)
//   fun CalendarDayCell(date: LocalDate, selectedStart: LocalDate?, selectedEnd: LocalDate?, onClick: () -> Unit, dayCellBounds: Map<LocalDate, Rect>, coordinates: LayoutCoordinates?, modifier: Modifier)
//   fun buildCalendarCells(month: YearMonth): List<LocalDate?>

@Composable
private fun DateCalendarPanel(
    month: YearMonth,
    monthFormatter: DateTimeFormatter,
    selectedStart: LocalDate,
    selectedEnd: LocalDate,
    dayCellBounds: MutableMap<LocalDate, Rect>,
    coordinates: LayoutCoordinates?,
    onCoordinatesChange: (LayoutCoordinates) -> Unit,
    onMonthChange: (Int) -> Unit,
    onDateClick: (LocalDate) -> Unit,
    onRangeDrag: (LocalDate, LocalDate) -> Unit,
    onDragEnd: () -> Unit,
    summaryLabel: String,
    summaryValue: String
) {
    val weekLabels = listOf("日", "一", "二", "三", "四", "五", "六")
    // The cell list is rebuilt only when the shown month changes.
    val cells = remember(month) { buildCalendarCells(month) }
    // The day the current drag started on; null when no drag is active or it started outside any
    // day cell.
    var dragAnchor by remember { mutableStateOf<LocalDate?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows only change the shown month; the selected dates are left as they are.
            CircleNavButton(Icons.Default.KeyboardArrowLeft) {
                onMonthChange(-1)
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = month.atDay(1).format(monthFormatter),
                color = ThemeColor.font,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.weight(1f))
            CircleNavButton(Icons.Default.KeyboardArrowRight) {
                onMonthChange(1)
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            weekLabels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .height(18.dp),
                    color = ThemeColor.fontt.copy(alpha = 0.70f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The drag handler is keyed on dayCellBounds and month, so it restarts whenever either
        // changes; the lambdas hit-test only against the shown month's cell rectangles.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(dayCellBounds, month) {
                    detectDragGestures(
                        onDragStart = { offset ->
                            val date = dateAt(dayCellBounds.filterKeys { YearMonth.from(it) == month }, offset)
                            dragAnchor = date
                            if (date != null) onRangeDrag(date, date)
                        },
                        onDragEnd = {
                            dragAnchor = null
                            onDragEnd()
                        },
                        onDragCancel = {
                            dragAnchor = null
                            onDragEnd()
                        },
                        onDrag = { change, _ ->
                            val anchor = dragAnchor ?: return@detectDragGestures
                            val date = dateAt(dayCellBounds.filterKeys { YearMonth.from(it) == month }, change.position) ?: return@detectDragGestures
                            onRangeDrag(anchor, date)
                            change.consume()
                        }
                    )
                }
                .onGloballyPositioned { onCoordinatesChange(it) },
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // buildCalendarCells always returns a multiple of seven cells, so every chunk is a
            // full Sunday-first week.
            cells.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    week.forEach { date ->
                        if (date == null) {
                            // Blank cells before the 1st and after the last day keep the same 44dp
                            // height and equal width as day cells.
                            Spacer(modifier = Modifier.weight(1f).height(44.dp))
                        } else {
                            CalendarDayCell(
                                date = date,
                                start = selectedStart,
                                end = selectedEnd,
                                dayBounds = dayCellBounds,
                                rowCoordinates = coordinates,
                                onClick = { onDateClick(date) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        }

        Text(
            text = summaryLabel,
            modifier = Modifier.fillMaxWidth(),
            color = ThemeColor.fontt.copy(alpha = 0.72f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start
        )
        Text(
            text = summaryValue,
            modifier = Modifier.fillMaxWidth(),
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )
    }
}

private fun currentDate(state: MutableState<LocalDate>): LocalDate {
    return state.value
}

private fun stepMonthBack(onMonthStep: (Int) -> Unit) {
    onMonthStep(-1)
}

private fun stepMonthForward(onMonthStep: (Int) -> Unit) {
    onMonthStep(1)
}

private fun reportLayout(
    onPositioned: (LayoutCoordinates) -> Unit,
    coordinates: LayoutCoordinates,
) {
    onPositioned(coordinates)
}

private fun pickDate(onDateSelected: (LocalDate) -> Unit, date: LocalDate) {
    onDateSelected(date)
}

@Composable
private fun CircleNavButton(
    vector: ImageVector,
    onClick: () -> Unit,
) {
    // The 34dp circle is the tap target; the 15dp arrow is decorative and has no content
    // description.
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(ThemeColor.surface, CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = ThemeColor.font,
        )
    }
}

// A single day in the calendar grid; records its bounds relative to the row (or its parent)
// so the range selection can be hit-tested and drawn across cells.
@Composable
private fun CalendarDayCell(
    date: LocalDate,
    start: LocalDate,
    end: LocalDate,
    onClick: () -> Unit,
    dayBounds: MutableMap<LocalDate, Rect>,
    rowCoordinates: LayoutCoordinates?,
    modifier: Modifier = Modifier
) {
    val isStartDate = date == start
    val isEndDate = date == end
    // inRange is strict, so the start and end days are handled by the endpoint flags; for 3rd–6th,
    // the 4th and 5th are in range.
    val inRange = date.isAfter(start) && date.isBefore(end)
    val isEndpoint = isStartDate || isEndDate
    val isSingleDay = isStartDate && isEndDate
    // Compared with the device date on every composition; the small dot marks today only when
    // today is not an endpoint.
    val isToday = date == LocalDate.now()

    // Endpoints and in-range days use white text because they sit on the dark circle or band.
    val textColor = when {
        isEndpoint -> Color.White
        inRange -> Color.White.copy(alpha = 0.95f)
        else -> ThemeColor.font
    }

    Box(
        modifier = modifier
            .height(44.dp)
            .onGloballyPositioned { coords ->
                val rowCoords = rowCoordinates
                // Before the grid has reported its coordinates, rectangles are relative to the
                // cell's week row, so rows past the first are wrong until the next layout pass
                // writes grid-relative values.
                if (rowCoords != null) {
                    // clipBounds = false stores the full cell rectangle even if part of it is
                    // clipped, so hit-testing covers the whole cell.
                    dayBounds[date] = rowCoords.localBoundingBoxOf(coords, clipBounds = false)
                } else {
                    dayBounds[date] = coords.boundsInParent()
                }
            }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // A one-day range draws no band, only the circle; for 3rd–6th the 3rd gets the right half,
        // the 4th and 5th the full width, and the 6th the left half.
        if (inRange || (isStartDate && !isSingleDay) || (isEndDate && !isSingleDay)) {
            Canvas(modifier = Modifier.matchParentSize()) {
                drawRangeHighlight(
                    isFullHighlight = inRange,
                    isStartHighlight = isStartDate,
                    isSingleHighlight = isSingleDay,
                    isEndHighlight = isEndDate,
                    canvas = this
                )
            }
        }
        if (isEndpoint) {
            // The 40dp circle is centred in the 44dp cell and lines up with the 40dp band drawn
            // behind it.
            Canvas(modifier = Modifier.size(40.dp)) {
                drawSelectionCircle(this)
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                color = textColor,
                fontSize = 16.sp,
                fontWeight = if (isEndpoint) FontWeight.Bold else FontWeight.SemiBold
            )
            // The dot is hidden on endpoints so it does not sit on the black circle.
            if (isToday && !isEndpoint) {
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(
                            ThemeColor.font.copy(alpha = 0.45f),
                            CircleShape
                        )
                )
            }
        }
    }
}

/**
 * Which end of the range the next calendar tap will set.
 */
private enum class DateBoundary {
    Start,
    End,
}

/**
 * Height of the range band and the endpoint circle; with the 2dp offset it leaves 2dp above and
 * below inside the 44dp cell.
 */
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
    // Converts the dp constants to pixels with the canvas's density.
    val circleSize = canvas.run { DayCellSize.toPx() }
    val circlePadding = canvas.run { DayRowSelectPadding.toPx() }
    val rangeColor = Color.Black.copy(alpha = 0.72f)

    // The branches are exclusive and tested in order; when none applies, for example a single-day
    // range, nothing is drawn.
    when {
        isFullHighlight -> {
            canvas.drawRect(
                color = rangeColor,
                topLeft = Offset(0f, circlePadding),
                size = androidx.compose.ui.geometry.Size(canvas.size.width, circleSize),
            )
        }

        // Covers the right half only, so the band starts at the circle's centre and runs toward
        // the next day.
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
    // With no radius or centre given, drawCircle fills the largest circle centred in the 40dp
    // canvas.
    canvas.drawCircle(
        color = Color.Black,
    )
}

private fun buildCalendarCells(month: YearMonth): List<LocalDate?> {
    // Shifts Sunday to index 0 to match the Sunday-first weekday labels; a 30-day month starting
    // on Wednesday gets 3 leading blanks, 30 days, then 2 trailing blanks for 35 cells.
    val firstDayOfWeek = month.atDay(1).dayOfWeek.value % 7 // Monday = 1 ... Sunday = 0
    val daysInMonth = month.lengthOfMonth()
    val cells = mutableListOf<LocalDate?>()
    repeat(firstDayOfWeek) {
        cells.add(null)
    }
    for (day in 1..daysInMonth) {
        cells.add(month.atDay(day))
    }
    // Pads the last week so chunked(7) never yields a short final row.
    while (cells.size % 7 != 0) {
        cells.add(null)
    }
    return cells
}

private fun dateAt(bounds: Map<LocalDate, Rect>, offset: Offset): LocalDate? {
    // Returns the first rectangle containing the point, or null when the point falls in a gap,
    // such as the 8dp space between week rows.
    return bounds.entries.firstOrNull { it.value.contains(offset) }?.key
}

private fun selectionHintText(boundary: DateBoundary): String {
    return if (boundary == DateBoundary.Start) {
        "下一步：点选起始日期"
    } else {
        "下一步：点选结束日期"
    }
}

/**
 * Only whole hours are kept: an offset of 28800 seconds gives 8 and the text ends in "+8:00",
 * while negative offsets already carry their minus sign, so the prefix is empty.
 */
private fun tzText(): String {
    val offsetSeconds = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds
    val hours = offsetSeconds / 3600
    val prefix = if (hours >= 0) "+" else ""
    return "时区: 北京 GMT $prefix$hours:00"
}

/**
 * In date mode with two valid dates the count is inclusive, e.g. the 1st to the 3rd gives 2 + 1 =
 * 3 days; an end before the start gives a count of 0 or less and falls through.
 */
private fun computeScheduleDayCountLocal(detail: TripPlanDetail): Int {
    if (detail.scheduleMode == "dates") {
        val start = parseLocalDate(detail.scheduleStartDate)
        val end = parseLocalDate(detail.scheduleEndDate)
        if (start != null && end != null) {
            val dayCount = (ChronoUnit.DAYS.between(start, end).toInt() + 1)
            if (dayCount > 0) return dayCount
        }
    }
    // Otherwise uses scheduleDayCount when present, then dayCount, and never returns less than 1.
    return maxOf(1, detail.scheduleDayCount ?: detail.dayCount)
}

/**
 * Accepts only ISO yyyy-MM-dd after trimming; blank input or a parse failure returns null instead
 * of throwing.
 */
private fun parseLocalDate(raw: String): LocalDate? {
    val value = raw.trim()
    if (value.isBlank()) return null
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
