package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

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
    selectedStart: LocalDate?,
    selectedEnd: LocalDate?,
    dayCellBounds: Map<LocalDate, Rect>,
    coordinates: LayoutCoordinates?,
    onCoordinatesChange: (LayoutCoordinates) -> Unit,
    onMonthChange: (Int) -> Unit,
    onDateClick: (LocalDate) -> Unit,
    onRangeDrag: (LocalDate, LocalDate) -> Unit,
    onDragEnd: () -> Unit,
    summaryLabel: String,
    summaryValue: String
) {
    // The labels start on Sunday, so buildCalendarCells must place its leading nulls to match a
    // Sunday-first week.
    val weekLabels = listOf("日", "一", "二", "三", "四", "五", "六")
    // The cells are rebuilt only when the month changes. Null entries are padding slots; the grid
    // below assumes the list splits into rows of seven, one column per weekday label.
    val cells = remember(month) { buildCalendarCells(month) }
    // The anchor is local to this panel and exists only during a drag. Both end and cancel clear
    // it and call onDragEnd, so the caller always receives exactly one finishing callback per
    // gesture.
    var dragAnchor by remember { mutableStateOf<LocalDate?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleNavButton(Icons.Default.KeyboardArrowLeft) {
                // Only the offset (-1 or +1 month) is reported; the caller owns the displayed
                // month and passes it back in.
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

        // The drag handler is keyed on dayCellBounds, so it restarts whenever the bounds map
        // changes; the lambdas therefore always hit-test against the current cell rectangles
        // instead of a stale map.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(dayCellBounds) {
                    // A drag that starts outside every day cell leaves dragAnchor null, so the
                    // whole gesture is ignored until it ends; it never reports a range. The anchor
                    // stays fixed while the other end follows the pointer, so dragging backwards
                    // gives onRangeDrag a later anchor than its second date.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val date = dateAt(dayCellBounds, offset)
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
                            val date = dateAt(dayCellBounds, change.position) ?: return@detectDragGestures
                            onRangeDrag(anchor, date)
                            change.consume()
                        }
                    )
                }
                .onGloballyPositioned { onCoordinatesChange(it) },
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // chunked(7) aligns each row with the seven weekday labels. If the cell count is not a
            // multiple of seven, the last row has fewer weighted children, so its cells come out
            // wider.
            cells.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    week.forEach { date ->
                        if (date == null) {
                            // The padding spacer matches a day cell's weight so the real dates
                            // stay under their weekday columns.
                            Spacer(modifier = Modifier.weight(1f).height(44.dp))
                        } else {
                            CalendarDayCell(
                                date = date,
                                selectedStart = selectedStart,
                                selectedEnd = selectedEnd,
                                dayCellBounds = dayCellBounds,
                                coordinates = coordinates,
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
