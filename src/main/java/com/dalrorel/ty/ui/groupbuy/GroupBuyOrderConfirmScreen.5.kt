package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.dalrorel.ty.ui.theme.ThemeColor

// Discount section listing the reference price and, when present, the group-buy discount.
@Composable
private fun DiscountSection(price: Double, discount: Double) {
    // Clip comes before background so the fill follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "本单可享",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("参考价", color = ThemeColor.fontSecondary, fontSize = 14.sp)
            // The weighted spacer takes all leftover width, pushing the amount to the right edge
            // so labels and amounts line up in columns.
            Spacer(Modifier.weight(1f))
            Text("¥${formatPrice(price)}", color = ThemeColor.fontSecondary, fontSize = 14.sp)
        }
        // The discount row appears only for a strictly positive value; zero or negative discounts
        // hide it rather than showing "-¥0".
        if (discount > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("团购优惠", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // The minus sign is part of the literal, so discount must be passed as a positive
                // amount; a negative value never reaches here.
                Text("-¥${formatPrice(discount)}", color = Color(0xFFFF3B30), fontSize = 14.sp)
            }
        }
    }
}
