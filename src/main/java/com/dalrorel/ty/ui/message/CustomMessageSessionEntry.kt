/*
 * Ties one custom content item to the slot key and component id it was shown under.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.data.api.CustomContentItem

internal data class CustomMessageSessionEntry(
    val slotKey: String,
    val componentId: Int,
    val item: CustomContentItem
) {
    /**
     * Joins the three keys with a bar, e.g. slot "a", component 2 and item id 7 give "a|2|7".
     */
    val id: String
        get() = "$slotKey|$componentId|${item.id}"
}
