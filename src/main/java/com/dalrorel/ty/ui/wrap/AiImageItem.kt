/*
 * Renders one AI-generated image URL from items as a 64dp rounded, cropped thumbnail inside a lazy
 * list. Its border shows selection state read from the view model. Clicks are handled by
 * ApplyAiImageAction, which receives the coroutine scope, the prompt-sheet state, the view model,
 * the context and this URL.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.WrapEditorViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.AiImageItem(
    index: Int,
    items: List<String>,
    viewModel: WrapEditorViewModel,
    scope: CoroutineScope,
    context: Context,
    showAiPromptSheet: MutableState<Boolean>
) {
    // index must be in 0 until items.size, because items[index] throws for any other value.
    val url = items[index]
    // Selection is plain string equality, so duplicate URLs in items are all drawn as selected.
    val selected = viewModel.selectedAiImageUrl == url
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) ThemeColor.accent else ThemeColor.font.copy(alpha = 0.1f),
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = ApplyAiImageAction(scope, showAiPromptSheet, viewModel, context, url)),
        contentScale = ContentScale.Crop
    )
}
