/*
 * Renders one cell of a lazy staggered grid: it takes the activity at the given index, shows it as
 * a selectable card, and marks it selected when its aid equals the selected activity's aid. While
 * the has-more state reads true, each composed cell also starts an effect that asks the view model
 * to load more for that activity.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.viewmodel.ActiveListViewModel
import kotlinx.coroutines.CoroutineScope

internal class ActivityItemsContentLambda(
    private val items: List<ActiveListItem>,
    private val selectedActivity: ActiveListItem?,
    private val onActivitySelected: (ActiveListItem) -> Unit,
    private val activeViewModel: ActiveListViewModel,
    private val activityHasMoreDelegate: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        val activity = items[index]
        val isSelected = selectedActivity?.aid == activity.aid

        // Remembered per callback and activity, so recomposition reuses the same click lambda
        // until either changes.
        val onClick = remember(onActivitySelected, activity) {
            {
                onActivitySelected(activity)
            }
        }

        SelectableActivityCard(
            activity = activity,
            isSelected = isSelected,
            onClick = onClick
        )

        if (activityHasMoreDelegate.value) {
            val activityKey = activity.aid
            val loadMore: suspend CoroutineScope.() -> Unit = remember(activeViewModel, activity) {
                {
                    activeViewModel.loadMoreIfNeeded(activity)
                }
            }
            // The effect restarts only when the aid changes; when the has-more state turns false,
            // it leaves composition and is cancelled.
            LaunchedEffect(activityKey, loadMore)
        }
    }
}
