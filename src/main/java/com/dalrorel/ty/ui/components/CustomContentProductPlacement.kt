/*
 * Places a custom content item in a slot and component under one combined identifier.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.CustomContentItem

data class CustomContentProductPlacement(
    val slotKey: String,
    val componentId: Int,
    val item: CustomContentItem
) {
    val id: String = "${slotKey}_${componentId}_${item.id}"
}
