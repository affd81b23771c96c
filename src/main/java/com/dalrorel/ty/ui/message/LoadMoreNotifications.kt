/*
 * Forwards a call made within a coroutine scope to the notification view model's loadMore.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.viewmodel.NotificationListViewModel

import kotlinx.coroutines.CoroutineScope

private fun CoroutineScope.loadMoreNotifications(viewModel: NotificationListViewModel) {
    viewModel.loadMore()
}
