/*
 * Reports an upload state of false to an optional listener; with no listener it returns null.
 */
package com.dalrorel.ty.ui.publish

import kotlinx.coroutines.CoroutineScope

private class UploadStateCallback(
    private val onUploadStateChange: ((Boolean) -> Unit)?
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return onUploadStateChange?.invoke(false)
    }
}
