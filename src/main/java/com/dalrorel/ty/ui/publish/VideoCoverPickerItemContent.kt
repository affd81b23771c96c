/*
 * Draws one cover thumbnail of a lazy list: a 40 dp rounded square showing the bitmap at the given
 * index, outlined when that index is the selected one, and reporting taps through the selection
 * callback.
 */
package com.dalrorel.ty.ui.publish

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.theme.ThemeColor

internal class VideoCoverPickerItemContent(
    private val items: List<Bitmap>,
    private val selectedIndex: Int,
    private val onSelectIndex: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val bitmap = items[index]
        // Only one item can match. With selectedIndex 2, only index 2 is outlined, and a
        // selectedIndex outside the list outlines none.
        val selected = index == selectedIndex
        // An unselected item gets a zero-width transparent border, so selection changes only the
        // outline and never the fixed 40 dp size.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    width = if (selected) 2.dp else 0.dp,
                    color = if (selected) ThemeColor.font else Color.Transparent,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable { onSelectIndex(index) },
            contentAlignment = Alignment.TopStart
        ) {
            // Crop scaling fills the square without distortion, trimming bitmaps that are not
            // square.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
