/*
 * Passes every Long collected from a flow to ChatDetailViewModel.handleRevokeEvent, suspending
 * until that handler returns.
 */
package com.dalrorel.ty.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ChatDetailViewModelRevokeEventCollector(
    private val viewModel: ChatDetailViewModel
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.handleRevokeEvent(value)
    }
}
