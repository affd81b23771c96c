/*
 * Saves a poster already held by the caller through the injected suspend save function.
 */
package com.dalrorel.ty.ui.profile

import android.graphics.Bitmap

private class StoragePermissionSaveTask(
    private val performSave: suspend (Bitmap) -> Unit,
    private val poster: Bitmap
) {
    suspend fun run() {
        performSave(poster)
    }
}
