/*
 * Turns a content-type function that takes an item into one that takes a list index.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.AccountInfo

internal class ItemContentTypeMapper(
    private val contentType:(Any) -> Any?,
    private val items: List<AccountInfo>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws.
        return contentType.invoke(items[index])
    }
}
