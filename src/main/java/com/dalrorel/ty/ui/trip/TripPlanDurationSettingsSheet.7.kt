package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate

/**
 * Reads state.value, so a composable calling this recomposes when the date changes.
 */
private fun currentDate(state: MutableState<LocalDate>): LocalDate {
    return state.value
}

/**
 * Steps are passed as signed month offsets: -1 here and +1 forward, which the callback adds to the
 * displayed month.
 */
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
    // Background is drawn before clickable, so the touch ripple is not clipped to the circle and
    // can spread into the square 34dp bounds.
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
