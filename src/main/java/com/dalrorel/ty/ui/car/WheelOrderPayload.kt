/*
 * A value holder for a wheel order; as a data class, it compares by its fields.
 */
package com.dalrorel.ty.ui.car

data class WheelOrderPayload(
    val productId: Int,
    val productName: String,
    val productImage: String?,
    val specs: String,
    val price: Double,
    val apids: String,
    val wheelCustomization: Map<String, Any>
)
