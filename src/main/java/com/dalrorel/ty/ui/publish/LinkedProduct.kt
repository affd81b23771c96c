/*
 * Product reference with required id and name; price and image URL default to null when omitted.
 */
package com.dalrorel.ty.ui.publish

data class LinkedProduct(
        val id: Int,
        val name: String,
        val price: Double? = null,
        val imageUrl: String? = null
)
