/*
 * Passes every Long collected from a flow to ChatDetailViewModel.handleDeleteEvent, suspending
 * until that handler returns.
 */
package com.dalrorel.ty.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ChatDetailViewModelDeleteEventCollector(
    private val viewModel: ChatDetailViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.handleDeleteEvent(value)
    }
}
