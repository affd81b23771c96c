/*
 * Renders one draft in a staggered grid as a DraftCard, with the caller owning the shared state
 * for selection, deletion and paging. In selection mode, both tap and delete toggle this draft's
 * id in the selected set. Otherwise, tap shows an error notification, and delete stages the draft
 * and raises the confirmation alert. While more pages remain, each item that comes on screen asks
 * the view model for more.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.Draft
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.DraftListViewModel

@Composable
fun LazyStaggeredGridItemScope.DraftListItemContent(
    scope: LazyStaggeredGridItemScope,
    index: Int,
    items: List<Any?>,
    viewModel: DraftListViewModel,
    selectedDraftIds: MutableState<Set<Long>>,
    isSelectionMode: MutableState<Boolean>,
    draftToDelete: MutableState<Draft?>,
    showingDeleteAlert: MutableState<Boolean>,
    hasMore: State<Boolean>
) {
    // Every entry in items must be a Draft; a null or any other type throws here.
    val draft = items[index] as Draft
    val isSelected = selectedDraftIds.value.contains(draft.id)
    
    DraftCard(
        draft = draft,
        isSelectionMode = isSelectionMode.value,
        isSelected = isSelected,
        onTap = {
            if (isSelectionMode.value) {
                // Assigning a new set, instead of changing the old one, is what lets Compose see
                // the change and recompose.
                selectedDraftIds.value = selectedDraftIds.value.toggleSelection(draft.id)
            } else {
                NotificationManager.showError("暂未开放", "草稿编辑暂未开放")
            }
        },
        onDelete = {
            if (isSelectionMode.value) {
                selectedDraftIds.value = selectedDraftIds.value.toggleSelection(draft.id)
            } else {
                // The target is stored before the alert flag, so the alert has its draft once
                // shown.
                draftToDelete.value = draft
                showingDeleteAlert.value = true
            }
        }
    )
    
    // 每个条目显示时，若还有更多数据则触发加载
    if (hasMore.value) {
        // Keyed on draft.id, so loadMore runs once when this item enters composition, not on every
        // recomposition, and is cancelled if hasMore turns false.
        LaunchedEffect(draft.id) {
            viewModel.loadMore()
        }
    }
}
