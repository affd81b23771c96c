/*
 * Renders three variants of one dark, translucent, rounded card: a car card built from CarInfo,
 * and a plate card that is either tappable or not. Each public function only picks the label,
 * title and subtitle text and hands them to the private ScanResultCard.
 */
package com.dalrorel.ty.ui.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.CarInfo
import com.dalrorel.ty.data.api.LicensePlateUserInfo

// The result cards of the scan analysis: the recognised car model and the recognised plate, bound to a user or not.

@Composable
fun CarModelCard(carInfo: CarInfo, modifier: Modifier = Modifier) {
    // The title joins brand with series, or with model when series is null, and drops nulls: brand
    // "A", series null and model "B" give "A B". A null year becomes an empty subtitle, which the
    // card then omits.
    ScanResultCard("车型", listOfNotNull(carInfo.brand, carInfo.series ?: carInfo.model).joinToString(" "), carInfo.year.orEmpty(), modifier)
}

@Composable
fun LicensePlateUserCard(licensePlate: String, userInfo: LicensePlateUserInfo, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable is appended to the caller's modifier ahead of the card's own padding, so the tap
    // area covers the whole card.
    ScanResultCard("车牌", licensePlate, "已绑定车主，点击查看", modifier.clickable(onClick = onClick))
}

@Composable
fun LicensePlateUnboundCard(licensePlate: String, modifier: Modifier = Modifier) {
    ScanResultCard("车牌", licensePlate, "暂无车主绑定", modifier)
}

@Composable
private fun ScanResultCard(label: String, title: String, subtitle: String, modifier: Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // An empty subtitle skips the third line entirely rather than leaving a blank row.
        if (subtitle.isNotEmpty()) Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}
