/*
 * Draws a snapping LazyColumn of the range's numbers over a highlight band in the middle row, and
 * keeps the scroll position and the selected value in step in both directions. Settled scrolls
 * report the value at the first visible index, external changes to selected move the list, and
 * taps report the value and then animate to it.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Vertical wheel of whole numbers: the centred row is the selected one. Scrolling snaps to a row
 * and reports it; tapping a row selects it and scrolls it to the centre.
 */
@Composable
internal fun IntWheelPicker(
    range: IntRange,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    visibleCount: Int = 5,
    itemTextSize: TextUnit,
    textColor: Color,
    selectedTextColor: Color,
    selectedFontWeight: FontWeight,
    dividerColor: Color,
    selectedBackgroundRadius: Dp = 0.dp
) {
    val values = range.toList()
    // A selected value outside the range falls back to index 0. For range 1..12 and selected 0,
    // the wheel starts on 1, and the settle effect reports 1 on first composition.
    val selectedIndex = values.indexOf(selected).coerceAtLeast(0)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val scope = rememberCoroutineScope()
    // When a scroll settles, the row under the centre becomes the selection.
    LaunchedEffect(listState.isScrollInProgress) {
        if (!listState.isScrollInProgress) {
            // firstVisibleItemIndex is the centred row because of the content padding below. The
            // takeIf skips a value that is already selected, so a tap that has been passed back
            // does not report again when its animation settles.
            values.getOrNull(listState.firstVisibleItemIndex)?.takeIf { it != selected }?.let(onSelected)
        }
    }
    LaunchedEffect(selectedIndex) {
        // The list jumps without animation when selected changes from outside, but not during a
        // scroll, so it does not interrupt a drag or fling.
        if (!listState.isScrollInProgress && listState.firstVisibleItemIndex != selectedIndex) listState.scrollToItem(selectedIndex)
    }
    BoxWithConstraints(modifier = modifier) {
        // This needs a bounded height from modifier; with a height of 250 dp and visibleCount 5,
        // each row is 50 dp.
        val itemHeight = maxHeight / visibleCount
        // The band is drawn before the list, so it sits behind the rows in the centre slot.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemHeight)
                .background(dividerColor, RoundedCornerShape(selectedBackgroundRadius))
        )
        // Padding of visibleCount / 2 rows at each end (2 rows, or 100 dp, in the example above)
        // lets the first and last values reach the centre band.
        LazyColumn(
            state = listState,
            flingBehavior = rememberSnapFlingBehavior(listState),
            contentPadding = PaddingValues(vertical = itemHeight * (visibleCount / 2)),
        ) {
            items(values.size) { index ->
                val isSelected = index == selectedIndex
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight)
                        .clickable {
                            onSelected(values[index])
                            scope.launch { listState.animateScrollToItem(index) }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The highlight follows the selected argument, not the scroll position, so it
                    // moves only once the caller passes the new value back.
                    Text(
                        text = values[index].toString(),
                        color = if (isSelected) selectedTextColor else textColor,
                        fontSize = itemTextSize,
                        fontWeight = if (isSelected) selectedFontWeight else FontWeight.Normal
                    )
                }
            }
        }
    }
}
