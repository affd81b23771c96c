/*
 * Gives every list index a null content type, after reading items[index] so an index outside the
 * list throws.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.MerchantProduct

class ItemContentTypeLookup(
    private val items: List<MerchantProduct>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
