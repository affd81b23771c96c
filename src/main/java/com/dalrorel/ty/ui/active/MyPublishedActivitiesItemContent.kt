/*
 * Draws one staggered-grid cell: the activity at the index becomes a full-width card that reports
 * clicks, and while more pages remain and none is loading, the view model is asked about loading
 * more for it.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.dalrorel.ty.data.api.ActiveListItem

internal class MyPublishedActivitiesItemContent(
    private val items: List<ActiveListItem>,
    private val onActivityClick: (ActiveListItem) -> Unit,
    private val viewModel: MyPublishedActivitiesViewModel,
    private val hasMore: State<Boolean>,
    private val isLoading: State<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val activity = items[index]
        PublishedActivityCard(
            item = activity,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onActivityClick(activity) }
        )
        // Each shown item may trigger loading of the next page.
        if (hasMore.value && !isLoading.value) {
            // Keyed on aid, the effect runs once per item entering composition and is cancelled
            // when the cell leaves or the condition turns false.
            LaunchedEffect(activity.aid) {
                viewModel.loadMoreIfNeeded(activity)
            }
        }
    }
}
