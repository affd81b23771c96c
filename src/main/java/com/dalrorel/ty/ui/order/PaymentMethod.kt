/*
 * Payment channels; each channel's numeric value becomes the paytype of the payment request.
 */
package com.dalrorel.ty.ui.order

enum class PaymentMethod(
    val value: Int,
    val title: String,
    val icon: String
) {
    WECHAT(11, "微信支付", "💚"),
    ALIPAY(12, "支付宝", "💙");
    
    val displayName: String
        get() = title
}
