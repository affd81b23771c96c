/*
 * Order filter codes and labels; ALL's 0 sends no status filter.
 */
package com.dalrorel.ty.ui.order

/**
 * 订单状态
 */
enum class OrderStatus(val value: Int, val displayName: String) {
    ALL(0, "全部"),
    UNPAID(11, "待付款"),
    PENDING(21, "待发货"),
    SHIPPED(22, "待收货"),
    COMPLETED(31, "已完成")
}
