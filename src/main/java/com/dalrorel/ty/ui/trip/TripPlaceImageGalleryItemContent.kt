/*
 * Renders one gallery thumbnail per index: Coil loads the URL at that index into a 72 by 72 dp
 * rounded, cropped tile, and a click writes the index into the shared selected-index state through
 * a select action.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class TripPlaceImageGalleryItemContent(
    private val items: List<String>,
    private val selectedIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        AsyncImage(
            model = items[index],
            contentDescription = null,
            modifier = Modifier
                .width(72.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable(
                    onClick = TripPlaceImageSelectAction(
                        selectedIndex = selectedIndex,
                        index = index
                    )
                ),
            contentScale = ContentScale.Crop
        )
    }
}
