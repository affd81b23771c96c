/*
 * A fallback content-type function that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.groupbuy

internal val MerchantBillDetailItemContentTypeDefault: (Any?) -> Any? = { _ -> null }
