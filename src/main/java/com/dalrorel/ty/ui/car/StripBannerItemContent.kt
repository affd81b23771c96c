/*
 * Draws one strip banner as a rounded, bordered card of the given width and a fixed 128dp height.
 * The banner's cover image fills the card. Tapping anywhere on the card hands that banner to
 * onBannerClick. The index must be a valid position in items.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.ui.theme.ThemeColor

class StripBannerItemContent(
    private val items: List<VehicleControlBanner>,
    private val cardWidth: Dp,
    private val onBannerClick: (VehicleControlBanner) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val banner = items[index]
        // Clip comes before background so the surface fill takes the 20dp rounded corners. The
        // border reuses that shape with a 12% white line. Clickable sits after the clip so the tap
        // ripple stays inside the rounded card.
        Box(
            modifier = Modifier
                .width(cardWidth)
                .height(128.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(ThemeColor.surface)
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
                .clickable { onBannerClick(banner) },
            contentAlignment = Alignment.TopStart
        ) {
            // Crop scaling fills the card without stretching by trimming overflow, and the title
            // serves as the image's accessibility description.
            AsyncImage(
                model = banner.coverImage,
                contentDescription = banner.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
