/*
 * Copies a product's share link by passing the context and payload straight to copyCommerceLink.
 */
package com.dalrorel.ty.ui.product

import android.content.Context
import com.dalrorel.ty.ui.detail.CommerceSharePayload
import com.dalrorel.ty.ui.detail.copyCommerceLink

/**
 * 一键复制商品链接
 */
suspend fun copyProductLink(
    context: Context,
    payload: CommerceSharePayload
) {
    copyCommerceLink(context, payload)
}
