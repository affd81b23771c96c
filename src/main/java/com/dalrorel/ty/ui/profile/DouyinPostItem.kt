/*
 * Renders one cell of the Douyin post grid: it takes the post at the given index, shows it as a
 * video card whose click action is built from the context and that post, and, while more pages
 * exist, starts a paging effect for that post.
 */
package com.dalrorel.ty.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.DouyinPostsViewModel

internal class DouyinPostItem(
    private val items: List<Post>,
    private val context: Context,
    private val douyinViewModel: DouyinPostsViewModel,
    private val douyinHasMore: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        val post = items[index]
        DouyinVideoCard(
            post = post,
            onClick = remember(context, post) {
                OpenDouyinVideoAction(
                    context = context,
                    post = post
                )
            }
        )

        // Runs once per post while more pages are available
        if (douyinHasMore.value) {
            // Keyed on post.id, so the effect restarts only when this cell shows a different post,
            // and it is cancelled once douyinHasMore turns false.
            LaunchedEffect(post.id) { LoadMoreDouyinPostsEffect(douyinViewModel, post)() }
        }
    }
}
