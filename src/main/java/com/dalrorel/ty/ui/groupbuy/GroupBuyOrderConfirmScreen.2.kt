/*
 * Builds the order confirmation sheet for a group-buy product: a scaffold with a back-arrow top
 * bar, a body drawn by groupBuyOrderBody, and a bottom button that either submits a free order or
 * starts a WeChat payment, depending on whether price is zero. All progress is reported through
 * MutableState holders passed in by the caller. isLoading gates the button, orderStep and errorMsg
 * record where the flow stands, and showSuccessDialog, showErrorDialog and showPaymentQr are flags
 * raised at the end of each path. Network calls run in the supplied coroutine scope. A private
 * helper hands a non-blank pending payment id to onPaid before calling onFinished.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyStock
import com.dalrorel.ty.data.api.GroupBuySubmitOrderRequest
import com.dalrorel.ty.data.api.GroupBuySubmitOrderResponse
import com.dalrorel.ty.data.api.WechatPayInitRequest
import com.dalrorel.ty.data.api.WechatPayInitResponse
import com.dalrorel.ty.data.api.WxTradeNoResponse
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the order confirmation bottom sheet for group-buy products.
 * A zero price submits the order; any other price starts a payment.
 */
@Composable
internal fun groupBuyOrderSheetContent(
    onBack: () -> Unit,
    product: GroupBuyProduct,
    stock: GroupBuyStock?,
    price: Double,
    isInvited: Boolean,
    showPaymentQr: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    orderStep: MutableState<String>,
    paymentInfo: MutableState<WechatPayInitResponse?>,
    errorMsg: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>,
    showErrorDialog: MutableState<Boolean>,
    onInviteInfoFilled: (String) -> Unit,
    groupbuyInviterId: Double,
    originalPrice: Double,
    groupPrice: Double,
    discountAmount: Double,
    inviterKnown: MutableState<Boolean>,
    inviterName: MutableState<String>,
    inviteInput: MutableState<String>,
    showInviteDialog: MutableState<Boolean>,
    api: ApiService,
    scope: CoroutineScope,
    colScope: ColumnScope,
): Unit {
    // The ThemeColor palette supplies the button and container colours below.
    val tyColors = ThemeColor
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text("确认订单")
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        },
                    )
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent,
                shadowElevation = 8.dp,
            ) {
                // The button is disabled while isLoading is true, and onClick also returns early
                // in that case. This covers a second tap that arrives before recomposition has
                // applied the disabled state.
                Button(
                    onClick = {
                        if (isLoading .value) return@Button
                        if (price == 0.0) {
                            // Free order: submit directly
                            scope.launch {
                                // errorMsg is cleared so a message from an earlier attempt does
                                // not carry into this one. orderStep moves to "submitting" for the
                                // duration of the call.
                                isLoading .value = true
                                orderStep .value = "submitting"
                                errorMsg .value = null
                                try {
                                    // The request hard-codes price 0.0 and status 1. inviterId is
                                    // sent only for invited users, truncated from the Double (for
                                    // example 42.0 becomes 42); otherwise it is null.
                                    val response: GroupBuySubmitOrderResponse = api .submitGroupBuyOrder(
                                        GroupBuySubmitOrderRequest(
                                            productId = product .id,
                                            stockId = stock?.id,
                                            type = product .type,
                                            price = 0.0,
                                            status = 1,
                                            inviterId = if (isInvited) groupbuyInviterId .toInt() else null,
                                        )
                                    )
                                    // If the server answers but reports failure, a blank message
                                    // falls back to "兑换失败". return@launch skips the success flags,
                                    // but the finally block still runs and clears isLoading.
                                    if (!response .success) {
                                        errorMsg .value = response .message.ifBlank {
                                            "兑换失败"
                                        }
                                        orderStep .value = "failed"
                                        showErrorDialog .value = true
                                        return@launch
                                    }
                                    // Success is signalled only by raising the flag; this function
                                    // does not close or navigate.
                                    orderStep .value = "success"
                                    showSuccessDialog .value = true
                                } catch (e: Exception) {
                                    // Any thrown exception, such as a network error, is prefixed
                                    // with "兑换失败: " and takes the same failed path as a rejected
                                    // response.
                                    errorMsg .value = "兑换失败: ${e.message}"
                                    orderStep .value = "failed"
                                    showErrorDialog .value = true
                                } finally {
                                    // Runs for success, rejected response and exception alike, so
                                    // the button is re-enabled after each attempt.
                                    isLoading .value = false
                                }
                            }
                        } else {
                            // Paid order: initiate WeChat payment
                            scope.launch {
                                // This branch has no finally block, so isLoading is cleared
                                // separately on the success and failure paths.
                                isLoading .value = true
                                orderStep .value = "paying"
                                errorMsg .value = null
                                try {
                                    // The trade number and product id returned here feed the
                                    // payment request. If this call throws, initiateWxCloudPay is
                                    // never reached.
                                    val wxOut: WxTradeNoResponse = api .getWxTradeParam()
                                    // amount is stock.price when a stock is given, else
                                    // product.price. The price parameter only selects this branch
                                    // and labels the button. Unlike the free branch, inviterId is
                                    // sent here whatever isInvited is.
                                    val payResp: WechatPayInitResponse = api .initiateWxCloudPay(
                                        WechatPayInitRequest(
                                            tradeNo = wxOut .tradeNo,
                                            prodId = wxOut .prodId,
                                            amount = stock?.price ?: product .price,
                                            packageId = "group-buy",
                                            orderType = product .type,
                                            tabType = "group-buy",
                                            userId = null,
                                            inviterId = groupbuyInviterId .toInt(),
                                            modeId = null,
                                            methodKey = null,
                                            innerCountry = null,
                                        )
                                    )
                                    // paymentInfo is stored before showPaymentQr turns true, so
                                    // the QR view has the response when it appears. orderStep
                                    // stays "paying" on success.
                                    paymentInfo .value = payResp
                                    isLoading .value = false
                                    showPaymentQr .value = true
                                } catch (e: Exception) {
                                    // Any failure in either call ends here, with orderStep set to
                                    // "failed" and the error dialog flag raised.
                                    errorMsg .value = "发起支付失败: ${e.message}"
                                    orderStep .value = "failed"
                                    showErrorDialog .value = true
                                    isLoading .value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 20.dp,
                            vertical = 12.dp,
                        )
                        .height(50.dp),
                    enabled = !isLoading .value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tyColors.primary,
                        contentColor = tyColors.fonts,
                    ),
                    content = {
                        val label = if (isInvited) {
                            // isInvited takes precedence over price for the label, while onClick
                            // branches on price alone. The paid label has no loading variant.
                            if (isLoading .value) "领取中..." else "免费领取"
                        } else if (price == 0.0) {
                            if (isLoading .value) "兑换中..." else "免费兑换"
                        } else {
                            "提交订单（¥${formatPrice(price)}）"
                        }
                        Text(text = label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    },
                )
            }
        },
        containerColor = tyColors.bg,
        content = {
            val paddingValues: PaddingValues = it
            groupBuyOrderBody(
                product = product,
                stock = stock,
                isInvited = isInvited,
                groupbuyInviterId = groupbuyInviterId,
                originalPrice = originalPrice,
                groupPrice = groupPrice,
                discountAmount = discountAmount,
                paymentInfo = paymentInfo,
                onInviteInfoFilled = onInviteInfoFilled,
                inviterKnown = inviterKnown,
                inviterName = inviterName,
                inviteInput = inviteInput,
                showInviteDialog = showInviteDialog,
                paddingValues = paddingValues,
            )
        },
    )
}

/**
 * Hands over the pending payment id when one is set, then finishes the flow.
 */
private fun finalizePaidFlow(
    onPaid: (String) -> Unit,
    onFinished: () -> Unit,
    pendingPaymentId: MutableState<String>,
): Unit {
    // An empty or whitespace-only id skips onPaid. onFinished always runs, and always after onPaid
    // when onPaid is called.
    if (pendingPaymentId .value.isNotBlank()) {
        onPaid(pendingPaymentId .value)
    }
    onFinished()
}
