package com.dalrorel.ty.ui.groupbuy

// Default content type for the bill list: every row has none.
internal class MerchantBillItemNullContentType : (Any) -> Any? {
    /**
     * A single shared type lets any row reuse another's composition.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
