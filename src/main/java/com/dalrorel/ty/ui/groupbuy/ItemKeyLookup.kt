/*
 * Maps a list index to a key by passing the index and items[index] to the supplied key function.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.MerchantProduct

class ItemKeyLookup(
    private val key: (Int, MerchantProduct) -> Any,
    private val items: List<MerchantProduct>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
