/*
 * Classifies a user-facing notification into one of four kinds and maps each kind to a Material
 * icon through a computed property.
 */
package com.dalrorel.ty.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

enum class NotificationType {
    SUCCESS, WARNING, ERROR, LOADING;

    /**
     * The getter is re-evaluated on each access. The `when` covers every constant, so a new
     * constant will not compile until it gets a branch. LOADING returns the same CheckCircle icon
     * as SUCCESS.
     */
    val icon: ImageVector
        get() {
            return when (this) {
                SUCCESS -> Icons.Default.CheckCircle
                WARNING -> Icons.Default.Warning
                ERROR -> Icons.Default.Close
                LOADING -> Icons.Default.CheckCircle
            }
        }
}
