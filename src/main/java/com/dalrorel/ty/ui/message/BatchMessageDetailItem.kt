/*
 * Draws one detail row and requests the task's next page when that row nears the end of the
 * filtered list.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.BatchMessageDetail
import com.dalrorel.ty.viewmodel.BatchMessageDetailViewModel

@Composable
internal fun LazyItemScope.BatchMessageDetailItem(items: List<BatchMessageDetail>, index: Int, onOpenUser: (Int) -> Unit, filteredDetails: List<BatchMessageDetail>, viewModel: BatchMessageDetailViewModel, taskId: Int, hasMore: State<Boolean>, isLoading: State<Boolean>) {
    val item = items[index]
    DetailRow(item, onOpenUser)
    // Request the next page once one of the last three rows is shown.
    val needLoadMore =
        hasMore.value && index >= filteredDetails.size - 3 && !isLoading.value
    // With 20 filtered details, indexes 17 to 19 qualify; the index comes from items but is
    // checked against the size of filteredDetails.
    if (needLoadMore) {
        // Keyed on item.id, so each qualifying row starts its load once rather than on every
        // recomposition.
        LaunchedEffect(item.id) {
            viewModel.loadMore(taskId)
        }
    }
}
