package com.dalrorel.ty.ui.invite

import androidx.compose.runtime.State
import com.dalrorel.ty.data.api.InviteFriend
import com.dalrorel.ty.viewmodel.InvitePageViewModel
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the emitted index is within three items of the list end.
internal class InviteLoadMoreCollector(
    private val viewModel: InvitePageViewModel,
    private val inviteFriends: State<List<InviteFriend>>,
    private val hasMore: State<Boolean>,
    private val isLoadingMore: State<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 10 friends loaded, index 7 or higher triggers; an empty list triggers at any index
        // when more pages exist.
        if (
            value >= inviteFriends.value.size - 3 &&
            hasMore.value &&
            !isLoadingMore.value
        ) {
            viewModel.loadMore()
        }
    }
}
