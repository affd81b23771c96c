package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun TripPlanDurationSettingsSheet(
    detail: TripPlanDetail,
    onDismiss: () -> Unit,
    onConfirm: (TripPlanScheduleSelection) -> Unit,
) {
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val today = remember { LocalDate.now() }
    // Keyed on detail.id so the initial dates are recomputed only when a different plan is shown,
    // not on every recomposition.
    val initialStart = remember(detail.id) { parseLocalDate(detail.scheduleStartDate) ?: today }
    // A missing or unparseable end falls back to the start, giving a one-day range rather than an
    // empty one.
    val initialEnd = remember(detail.id) { parseLocalDate(detail.scheduleEndDate) ?: initialStart }

    // Any mode other than "dates", including null, opens in day-count mode.
    val modeState = remember(detail.id) { mutableStateOf(detail.scheduleMode != "dates") }
    // Clamped to at least 1 so a zero or negative computed count still shows a one-day plan.
    val dayCountState = remember(detail.id) { mutableStateOf(computeScheduleDayCountLocal(detail).coerceAtLeast(1)) }
    val startDateState = remember(detail.id) { mutableStateOf(initialStart) }
    val endDateState = remember(detail.id) { mutableStateOf(initialEnd) }
    val monthState = remember(detail.id) { mutableStateOf(YearMonth.from(initialStart)) }
    // Not keyed on detail.id, so the boundary being edited survives a switch to another plan.
    val boundaryState = remember { mutableStateOf(DateBoundary.Start) }
    // Maps each visible day to its on-screen bounds; a day with no entry has not been laid out.
    val boundsMap = remember { androidx.compose.runtime.mutableStateMapOf<LocalDate, Rect>() }
    val coordinatesState = remember { mutableStateOf<androidx.compose.ui.layout.LayoutCoordinates?>(null) }

    val isoFormatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA) }
    val monthFormatter = remember { DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA) }

    // start and end are read without ordering, so the user may pick the end before the start;
    // minDate/maxDate normalise the range so the sheet always gets an ascending pair.
    val start = startDateValue(startDateState)
    val end = endDateValue(endDateState)
    val minDate = minOf(start, end)
    val maxDate = maxOf(start, end)

    val scrollState = rememberScrollState()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg,
    ) {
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
