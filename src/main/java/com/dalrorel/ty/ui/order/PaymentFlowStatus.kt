/*
 * Lifecycle states of a payment attempt, from pending through success, failure or cancellation.
 */
package com.dalrorel.ty.ui.order

enum class PaymentFlowStatus {
    PENDING,
    PROCESSING,
    SUCCESS,
    FAILED,
    CANCELLED
}
