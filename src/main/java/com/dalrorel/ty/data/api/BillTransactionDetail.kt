/*
 * Describes one bill transaction entry as Gson reads it from JSON, mapping snake_case keys to
 * Kotlin properties. Money and points fields go through the flexible adapters, while ids, names,
 * images and the two time fields are read as plain nullable values.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleDoubleAdapter
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can call. Keys missing from the JSON then keep these defaults: null for text and ids, 0.0
 * for amounts and 0 for integral points.
 */
data class BillTransactionDetail(
    @SerializedName("id") val id: String? = null,
    @SerializedName("transaction_type") val transactionType: String? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    @SerializedName("amount") @JsonAdapter(FlexibleDoubleAdapter::class) val amount: Double = 0.0,
    @SerializedName("time_string") val timeString: String? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("payment_display") val paymentDisplay: String? = null,
    @SerializedName("integral_points") @JsonAdapter(FlexibleIntAdapter::class) val integralPoints: Int = 0,
    @SerializedName("integral_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val integralAmount: Double = 0.0,
    @SerializedName("cash_amount") @JsonAdapter(FlexibleDoubleAdapter::class) val cashAmount: Double = 0.0,
    @SerializedName("order_id") val orderId: Int? = null,
    @SerializedName("product_id") val productId: Int? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("product_image") val productImage: String? = null,
    @SerializedName("commission_base") @JsonAdapter(FlexibleDoubleAdapter::class) val commissionBase: Double = 0.0,
    @SerializedName("actual_payment") @JsonAdapter(FlexibleDoubleAdapter::class) val actualPayment: Double = 0.0,
    @SerializedName("commission") @JsonAdapter(FlexibleDoubleAdapter::class) val commission: Double = 0.0,
    @SerializedName("order_time") val orderTime: Int? = null,
    @SerializedName("settlement_time") val settlementTime: Int? = null,
)
