/*
 * Order filter tabs, each with a display label and an integer status code, except All, whose
 * apiValue is null.
 */
package com.dalrorel.ty.ui.groupbuy

internal enum class OrderStatus(val label: String, val apiValue: Int?) {
    All("全部", null),
    PendingPayment("待付款", 11),
    PendingUse("待使用", 21),
    Used("已使用", 22),
    Completed("已完成", 31),
    Cancelled("已取消", 32),
    AfterSale("售后", 41)
}
