/*
 * Draws a translucent rounded pill whose icon and label show the current mode, card when isCard is
 * true and map otherwise, and calls onToggle when tapped. The caller owns isCard and must flip it
 * in onToggle, or the pill never changes.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Translucent pill toggle showing a card or map icon with its label. */
@Composable
fun CarMapToggleButton(
    isCard: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
){
    // The icon reflects the mode currently shown, not the one a tap switches to.
    val iconPath = if (isCard) "brand/car-card.svg" else "brand/car-map.svg"
    // Clip comes before background so the 30% black fill takes the 20dp rounded corners. Padding
    // comes after it so the fill also covers the padded area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black.copy(alpha = 0.3f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .noRippleClickable(onToggle),

        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is given because the Text beside it names the mode.
        SvgAssetImage(
            assetPath = iconPath,
            modifier = Modifier.size(14.dp),
            contentDescription = null,
            color = Color.White
        )
        // Fixed 6dp gap between the 14dp icon and the label.
        Spacer(modifier = Modifier.width(6.dp))
        // This uses the same isCard test as iconPath, so the icon and label always agree.
        Text(
            text = if (isCard) "卡片" else "地图",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
