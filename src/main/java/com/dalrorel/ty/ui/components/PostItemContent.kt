/*
 * Renders one post row of a lazy list and reports a POST selection when the row is clicked. Each
 * call reads the post at index i and derives its display text. It then passes the same title,
 * subtitle and image to both the row and the selection, so what is shown matches what is selected.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.model.Post

class PostItemContent(
    private val items: List<Post>,
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val selectedType: MutableState<AdminNavigationTargetType>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val post = items[i]
        // Uses content when it is not blank, otherwise title, otherwise a label built from the id.
        // A non-null but empty title is kept as it is.
        val title = post.content.takeIf { it.isNotBlank() } ?: post.title ?: "动态 ${post.id}"
        val subtitle = post.authorName.takeIf { it.isNotBlank() }?.let { "@$it" } ?: "动态ID: ${post.id}"
        val image = post.coverImage
        // Reading the state's value here makes the row recompose when the selected type changes.
        val type = selectedType.value.title
        NavigationTargetResultRow(
            title = title,
            subtitle = subtitle,
            image = image,
            visualTitle = type,
            onClick = {
                onSelect(
                    AdminNavigationTargetSelection(
                        type = AdminNavigationTargetType.POST,
                        id = post.id.toInt(),
                        title = title,
                        subtitle = subtitle,
                        image = image,
                    )
                )
            },
        )
    }
}
