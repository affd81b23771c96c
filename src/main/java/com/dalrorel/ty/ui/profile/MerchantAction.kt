/*
 * Holds the title, icon and tint color for one merchant action.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MerchantAction(val title: String, val icon: ImageVector, val tint: Color)
