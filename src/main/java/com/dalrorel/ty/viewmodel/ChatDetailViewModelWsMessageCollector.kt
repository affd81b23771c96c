/*
 * Hands every WsChatMessage collected from a flow to ChatDetailViewModel.handleIncomingWsMessage,
 * suspending the flow until that handler returns.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.WsChatMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ChatDetailViewModelWsMessageCollector(
    private val viewModel: ChatDetailViewModel
) : FlowCollector<WsChatMessage> {
    override suspend fun emit(value: WsChatMessage) {
        viewModel.handleIncomingWsMessage(value)
    }
}
