/*
 * Kinds of shared commerce item, either Product or GroupBuy.
 */
package com.dalrorel.ty.ui.detail

enum class CommerceShareKind {
    Product,
    GroupBuy,
}
