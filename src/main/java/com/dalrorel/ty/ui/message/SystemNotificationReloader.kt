/*
 * Reloads system notifications by passing the filter straight to the view model's
 * loadNotifications and suspending until it returns.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.data.SystemNotificationFilter
import com.dalrorel.ty.viewmodel.SystemNotificationViewModel

internal suspend fun reloadSystemNotifications(
    viewModel: SystemNotificationViewModel,
    filter: SystemNotificationFilter
) {
    viewModel.loadNotifications(filter)
}
