package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

// Quantity picker: a title row with minus/plus buttons around the current count.
@Composable
private fun QuantitySection(
    quantity: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    canIncrease: () -> Boolean,
    canDecrease: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("购买份数", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer pushes the counter to the right edge, keeping the title left-aligned
        // at any width.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            QuantityButton(enabled = canDecrease, label = "-", onClick = onDecrease)
            Text(quantity.toString(), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // canIncrease is a lambda evaluated on each recomposition of this row, so the plus
            // button's enabled state follows whatever limit it reads; canDecrease is a plain value
            // fixed by the caller.
            QuantityButton(enabled = canIncrease(), label = "+", onClick = onIncrease)
        }
    }
}

@Composable
private fun QuantityButton(enabled: Boolean, onClick: () -> Unit, label: String) {
    // A disabled button still draws and takes its space; clickable(enabled = false) only drops the
    // tap, so a tap past a limit never reaches onClick.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(ThemeColor.surface)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The label is tinted by the same enabled flag that gates the click, so the colour alone
        // shows which buttons respond.
        Text(label, color = if (enabled) ThemeColor.primary else ThemeColor.fontSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
