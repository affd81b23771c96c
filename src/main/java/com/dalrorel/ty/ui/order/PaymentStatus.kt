/*
 * States of one payment attempt, switched by the payment screen's callbacks.
 */
package com.dalrorel.ty.ui.order

enum class PaymentStatus {
    PENDING,
    PROCESSING,
    SUCCESS,
    FAILED,
    CANCELLED,
}
