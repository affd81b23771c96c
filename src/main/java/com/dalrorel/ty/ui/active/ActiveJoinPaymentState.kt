package com.dalrorel.ty.ui.active

/** 支付状态：空闲 / 支付中 / 成功 / 失败 / 取消 */
internal enum class ActiveJoinPaymentState {
    /**
     * The declared order of these states carries no meaning in this code.
     */
    IDLE, PROCESSING, SUCCESS, FAILED, CANCELLED
}
