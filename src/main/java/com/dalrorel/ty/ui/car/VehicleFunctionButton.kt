/*
 * Renders a rounded, bordered tile that shows an icon with a title and runs a callback when
 * tapped. The two public overloads differ only in where the icon comes from: a vector, or a
 * drawable resource id. Each builds a sized, tinted Icon and passes it as a slot lambda to the
 * shared private builder. The builder sets up the frame and click handling once, then picks a
 * Column or a Row from the layout value. The same layout value also sets the icon size and the
 * horizontal padding.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Vector overload. The icon is 20.dp in the vertical layout and 12.dp in the horizontal one, so a
 * Horizontal tile is more compact.
 */
@Composable
fun VehicleFunctionButton(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    layout: VehicleFunctionLayout = VehicleFunctionLayout.Vertical,
    onClick: () -> Unit
) {
    VehicleFunctionButtonContent(
        title = title,
        modifier = modifier,
        layout = layout,
        onClick = onClick
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(
                if (layout == VehicleFunctionLayout.Vertical) 20.dp else 12.dp
            ),
            tint = ThemeColor.primary
        )
    }
}

/**
 * Resource-id overload, identical to the vector one apart from loading the icon through
 * painterResource.
 */
@Composable
fun VehicleFunctionButton(
    iconRes: Int,
    title: String,
    modifier: Modifier = Modifier,
    layout: VehicleFunctionLayout = VehicleFunctionLayout.Vertical,
    onClick: () -> Unit
) {
    VehicleFunctionButtonContent(
        title = title,
        modifier = modifier,
        layout = layout,
        onClick = onClick
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(
                if (layout == VehicleFunctionLayout.Vertical) 20.dp else 12.dp
            ),
            tint = ThemeColor.primary
        )
    }
}

/**
 * The icon slot is called inside whichever container is chosen, so both overloads get the same
 * frame, spacing and text style.
 */
@Composable
private fun VehicleFunctionButtonContent(
    title: String,
    modifier: Modifier,
    layout: VehicleFunctionLayout,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // Background and border come before padding, so they cover the whole tile, and the click area
    // includes the padding too. Horizontal padding is 8.dp for Vertical and 12.dp for Horizontal,
    // with 12.dp vertically in both.
    val contentModifier = modifier
        .background(ThemeColor.surface, shape)
        .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), shape)
        .noRippleClickable(onClick)
        .padding(
            horizontal = if (layout == VehicleFunctionLayout.Vertical) 8.dp else 12.dp,
            vertical = 12.dp
        )

    // Vertical stacks the icon above the title with an 8.dp gap; any other value takes the Row
    // branch.
    if (layout == VehicleFunctionLayout.Vertical) {
        Column(
            modifier = contentModifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon()
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    } else {
        Row(
            modifier = contentModifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            // The Row only centres its children and adds no spacing, so this fixed 6.dp gap
            // separates icon and title.
            Spacer(Modifier.width(6.dp))
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
