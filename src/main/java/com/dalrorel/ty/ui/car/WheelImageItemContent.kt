/*
 * Draws one lazy-grid cell for a wheel image. The item at the index is taken as a URL, which Coil
 * loads into a square, rounded, cropped image; a tap passes that URL to onSelect.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class WheelImageItemContent(
    private val items: List<Any>,
    private val onSelect: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a String, or this cast throws ClassCastException.
        val url = items[index] as String

        val cellModifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))

        // Click callback remembered per onSelect and url
        val onClick = remember(onSelect, url) {
            // The same action object is kept across recompositions until onSelect or the URL
            // changes.
            WheelImageSelectAction(onSelect, url)
        }

        // The null contentDescription gives screen readers no label for the image.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = cellModifier.clickable(onClick = onClick),
            contentScale = ContentScale.Crop
        )
    }
}
