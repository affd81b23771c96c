package com.dalrorel.ty.ui.trip

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// iOS-style on/off switch with an animated track colour and thumb position.
@Composable
private fun IosStyleToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Dark theme only changes the unchecked track colour; the checked track stays the same in both
    // themes.
    val isDarkTheme = com.dalrorel.ty.ui.theme.ThemeManager.isDarkTheme(isSystemInDarkTheme())
    val background = animateColorAsState(
        targetValue = if (checked) Color(0xFF262626) else if (isDarkTheme) Color(0xFF3A3A3C) else Color(0xFFE5E5EA),
        label = "toggleTrack",
    ).value
    val thumbColor = animateColorAsState(
        targetValue = com.dalrorel.ty.ui.theme.ThemeColor.fontf,
        label = "toggleThumb",
    ).value
    // The 20.dp travel is the track width 52 minus 2×2 padding minus the 28 thumb: 52 − 4 − 28 =
    // 20, so the thumb sits flush at either end.
    val thumbOffset = animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        label = "toggleOffset",
    ).value

    // Clicking reports the inverted value; the toggle keeps no state of its own, so it only moves
    // when the caller feeds the new checked value back.
    Box(
        modifier = Modifier
            .width(52.dp)
            .height(32.dp)
            .background(background, RoundedCornerShape(16.dp))
            .clickable { onCheckedChange(!checked) }
            .padding(2.dp),
    ) {
        // The 28.dp thumb fills the 32.dp track height after 2.dp padding on each side (32 − 4 =
        // 28).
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
    val pickerHeight = 392.dp
    val dayItemHeight = 100.dp

    // The minimum height keeps the sheet from shrinking below 620.dp even though the spacers and
    // picker add up to 464.dp.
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
            // Both this surface and the picker use pickerHeight so the rounded background spans
            // the whole wheel.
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
            // Five visible rows of 100.dp would need 500.dp, more than the 392.dp picker, so the
            // outer rows are clipped and the centred row lines up with the 100.dp highlight band.
            IntWheelPicker(
                values = 1..30,
                selectedValue = selectedDay,
                onSelectedValueChange = onDaysChange,
                modifier = Modifier
                    .align(Alignment.Center)
                    .height(pickerHeight)
                    .fillMaxWidth(),
                visibleItemsCount = 5,
                fontSize = 58.sp,
                selectedTextColor = com.dalrorel.ty.ui.theme.ThemeColor.fontt,
                unselectedTextColor = com.dalrorel.ty.ui.theme.ThemeColor.font.copy(
                    alpha = if (isDarkTheme) 0.98f else 0.95f,
                ),
                fontWeight = FontWeight.SemiBold,
                backgroundColor = Color.Transparent,
            )
        }
        Spacer(modifier = Modifier.height(30.dp))
    }
}
