/*
 * Carries price and quantity data for a stock entry and has no serialization annotations.
 */
package com.dalrorel.ty.data.api

data class StockInfo(
    val sid: Int = 0,
    val pid: Int? = null,
    val apids: String? = null,
    val number: Int = 0,
    val price: Double = 0.0,
    val sprice: Double = 0.0,
    val car_price: Double? = null,
    val imgsrc: String? = null,
    val attrs: String? = null
) 
 {
    /**
     * quantity has no backing field and is not a constructor parameter; it reads number on every
     * access, so a StockInfo built with number = 3 reports quantity 3.
     */
    val quantity: Int get() = number
}
