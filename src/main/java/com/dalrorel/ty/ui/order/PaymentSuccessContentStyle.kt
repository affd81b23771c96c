/*
 * Groups the texts of a payment success view into one value, with two presets: one for ordinary
 * orders and one for event sign-ups.
 */
package com.dalrorel.ty.ui.order

data class PaymentSuccessContentStyle(
    val title: String,
    val paidSubtitle: String,
    val createdSubtitle: String,
    val amountLabel: String,
    val referenceLabel: String,
    val primaryActionTitle: String,
    val secondaryActionTitle: String
) {
    /**
     * Each preset fills all seven fields, so callers choose a whole set of texts rather than
     * mixing strings from different presets.
     */
    companion object {
        val OrderDefault = PaymentSuccessContentStyle(
            title = "支付成功",
            paidSubtitle = "订单已完成支付",
            createdSubtitle = "订单已创建",
            amountLabel = "支付金额",
            referenceLabel = "订单号",
            primaryActionTitle = "查看订单",
            secondaryActionTitle = "继续购物"
        )

        val ActiveJoin = PaymentSuccessContentStyle(
            title = "报名成功",
            paidSubtitle = "报名已完成支付",
            createdSubtitle = "报名已提交",
            amountLabel = "报名金额",
            referenceLabel = "报名编号",
            primaryActionTitle = "查看报名",
            secondaryActionTitle = "返回活动"
        )
    }
}
