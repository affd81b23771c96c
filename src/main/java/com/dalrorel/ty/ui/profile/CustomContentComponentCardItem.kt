/*
 * Draws one content item's cover image as an entry of a lazy list, looking the item up by index in
 * the list given at construction.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.CustomContentItem

// Lazy row item showing the cover image of a content item.
internal class CustomContentComponentCardItem(private val items: List<CustomContentItem>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, so the lazy list has to be built from this same list.
    val item = items[index]
    // The size is fixed at 120 by 76 dp and the image is cropped to fill it, so every cover takes
    // the same space; the title serves as the accessibility description.
    AsyncImage(
      model = item.coverImage,
      contentDescription = item.title,
      modifier = Modifier.size(width = 120.dp, height = 76.dp).clip(RoundedCornerShape(14.dp)),
      contentScale = ContentScale.Crop,
    )
  }
}
