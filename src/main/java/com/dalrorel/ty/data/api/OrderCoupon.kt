/*
 * Holds a coupon attached to an order cart line, plus aliases over its raw fields.
 */
package com.dalrorel.ty.data.api

data class OrderCoupon(
    val cid: String,
    val title: String,
    val ctype: Int,
    val pid: Int,
    val psid: String,
    val stat: Int,
    val stime: String,
    val etime: String,
    val utime: String,
    val imgsrc: String?,
    val ischeck: Int?
) {
    // Adapter properties
    val name: String get() = title
    /**
     * Converts pid directly, so pid 50 yields 50.0; discount does the same with ctype.
     */
    val minAmount: Double get() = pid.toDouble()
    val discount: Double get() = ctype.toDouble()
}
