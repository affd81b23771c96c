/*
 * Draws one thumbnail in a lazy row of media previews and highlights the one matching the pager's
 * current page. The class holds the item list and the pager state. The lazy list calls invoke once
 * per index. Because invoke reads pagerState.currentPage during composition, the thumbnails
 * recompose as the pager moves.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 图片预览项目内容 Composable
 */
class ImagePreviewItemContent(private val items: List<MediaItem>, private val pagerState: PagerState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // An index is current only when it equals the page, so index 3 is highlighted while the
        // pager shows page 3, and list and pager indices must line up.
        val isCurrent = index == pagerState.currentPage

        // The current thumbnail grows from 48 to 56 dp, and the 2 dp padding leaves a tinted frame
        // around its image.
        Box(
            modifier = Modifier
                .size(if (isCurrent) 56.dp else 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isCurrent) ThemeColor.accent.copy(alpha = 0.5f) else Color.Transparent)
                .padding(if (isCurrent) 2.dp else 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = item.uri,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(6.dp))
                    .alpha(if (isCurrent) 1f else 0.6f),
                contentScale = ContentScale.Crop
            )
        }
    }
}
