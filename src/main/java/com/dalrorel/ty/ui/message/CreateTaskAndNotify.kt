/*
 * Creates a task and passes its id to onCreated; a null id skips the callback.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.viewmodel.BatchMessageCreateViewModel

suspend fun createTaskAndNotify(viewModel: BatchMessageCreateViewModel, onCreated: (Int) -> Unit) {
    val taskId = viewModel.createTask()
    if (taskId != null) {
        onCreated(taskId)
    }
}
