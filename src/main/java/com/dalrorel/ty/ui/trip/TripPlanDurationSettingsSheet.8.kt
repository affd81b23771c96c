package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate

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
    // Strict comparisons keep the endpoints out of inRange, so they get the dot styling instead of
    // the band's colors.
    val inRange = date.isAfter(start) && date.isBefore(end)
    val isEndpoint = isStartDate || isEndDate
    val isSingleDay = isStartDate && isEndDate
    // LocalDate.now() is read on every recomposition, so the today marker updates only when the
    // cell recomposes.
    val isToday = date == LocalDate.now()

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
                if (rowCoords != null) {
                    // Bounds are taken in the row's coordinate space so cells from one row share
                    // an origin; without the row's coordinates this falls back to the parent,
                    // which may differ from the row.
                    dayBounds[date] = rowCoords.localBoundingBoxOf(coords, clipBounds = false)
                } else {
                    dayBounds[date] = coords.boundsInParent()
                }
            }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The band is skipped when start and end fall on the same day, so a one-day selection
        // shows only the dot with no connecting strip.
        if (inRange || (isStartDate && !isSingleDay) || (isEndDate && !isSingleDay)) {
            Canvas(modifier = Modifier.matchParentSize()) {
                drawRangeBand(
                    inRange = inRange,
                    isStartDate = isStartDate,
                    isSingleDay = isSingleDay,
                    isEndDate = isEndDate
                )
            }
        }
        // Drawn after the band so the dot sits on top of it.
        if (isEndpoint) {
            Canvas(modifier = Modifier.size(40.dp)) {
                drawEdgeDot()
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
            // The today marker is hidden on endpoints, where the dot and white text already mark
            // the cell.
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
