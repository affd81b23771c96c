package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Row showing one merchant's logo, name and optional distance; tapping anywhere on the card
 * reports the resolved merchant id through onMerchantClick.
 */
@Composable
private fun MerchantInfoCard(
    product: GroupBuyProduct,
    onMerchantClick: (mid: Int) -> Unit
) {
    val m = product.merchant
    // Name falls back from the nested merchant to the product's own mname, then to an empty
    // string, so Text never receives null.
    val name = m?.mname ?: product.mname ?: ""
    val logo = m?.logo
    val distKm = product.distance
    // Prefer the merchant's own id, fall back to the product's
    val mid: Int = m?.mid ?: product.mid

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs)
            .clickable(onClick = { onMerchantClick(mid) })
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = logo,
            contentDescription = "商家Logo",
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = name,
            color = ThemeColor.font,
            fontSize = 14.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
        )
        // Distance text appears only for a positive value; null or zero hides it together with its
        // leading spacer.
        if (distKm != null && distKm > 0) {
            Spacer(modifier = Modifier.width(8.dp))
            // Formatted to one decimal place, e.g. 2.345 becomes "2.3"; String.format uses the
            // default locale, so the decimal separator may differ.
            Text(
                text = "距你${String.format("%.1f", distKm)}km",
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }
        // Weighted spacer takes up the remaining width, keeping logo and text pinned to the start.
        Spacer(modifier = Modifier.weight(1f))
    }
}
