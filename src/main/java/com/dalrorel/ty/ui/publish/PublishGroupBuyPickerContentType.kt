/*
 * Gives every list index a null content type, reading the item at that index first.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.GroupBuyProduct

private class PublishGroupBuyPickerContentType(
    private val items: List<GroupBuyProduct>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
