/*
 * Lists the stages of a publish flow, from preparing through uploading and publishing to success
 * or failure, and maps each stage to a Material icon.
 */
package com.dalrorel.ty.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Send
import androidx.compose.ui.graphics.vector.ImageVector

enum class PublishOverlayStatus {
    PREPARING,
    UPLOADING,
    PUBLISHING,
    SUCCESS,
    FAILED;

    val icon: ImageVector
        get() = when (this) {
            // PREPARING and UPLOADING share the CloudUpload icon, so only the status value itself
            // tells them apart. The `when` is exhaustive, so a new stage needs a branch before it
            // compiles.
            PREPARING, UPLOADING -> Icons.Default.CloudUpload
            PUBLISHING -> Icons.Default.Send
            SUCCESS -> Icons.Default.CheckCircle
            FAILED -> Icons.Default.ErrorOutline
        }
}
