package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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
    // Top alignment keeps the labels level if one card grows taller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both cards take weight 1f, so they split the row width equally whatever the length of
        // the formatted dates.
        DateBoundaryCard(
            label = "起始日期",
            dateText = startDate.format(dateFormatter),
            selected = selectedBoundary == DateBoundary.Start,
            onClick = onStartClick,
            modifier = Modifier.weight(1f)
        )
        // At most one card is highlighted, because each compares against a different DateBoundary
        // value.
        DateBoundaryCard(
            label = "结束日期",
            dateText = endDate.format(dateFormatter),
            selected = selectedBoundary == DateBoundary.End,
            onClick = onEndClick,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A card for one date boundary. The caller supplies the sizing through modifier, and that modifier
 * is applied before the card's own styling.
 */
@Composable
private fun DateBoundaryCard(
    label: String,
    dateText: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The selected card gets the accent border at 2dp. The other gets a faint 1dp border, so the
    // width change also marks the selection.
    val borderColor = if (selected) ThemeColor.accent else ThemeColor.font.copy(alpha = 0.10f)
    val borderWidth = if (selected) 2.dp else 1.dp
    // The order matters: background and border are drawn first, and clickable comes before
    // padding, so the whole card, padding included, takes taps.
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
