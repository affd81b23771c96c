/*
 * Shows one group-buy order and, when its status is 21, the code used to redeem it, with a QR
 * image and a refresh button. The screen keeps its own remembered state holders instead of a view
 * model. detail, isLoadingCode, useCode and isLoading are handed to loadGroupBuyOrderDetail on
 * first composition. When a button is pressed, useCode, isLoadingCode and codeError are written by
 * loadUseCode through the two small adapters. loadUseCode reuses the order's existing code and
 * generates one only when there is none, or goes straight to generation when refreshing.
 * generateOrRefreshUseCode offers the same loader with plain callbacks and shows errors as a
 * notice.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyOrderDetail
import com.dalrorel.ty.data.api.UseCodeInfo
import com.dalrorel.ty.share.CommercePosterGenerator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/** 团购订单详情：订单信息；待使用 (21) 的订单显示使用码，可刷新。 */
@Composable
fun GroupBuyOrderDetailScreen(orderId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<GroupBuyOrderDetail?>(null) }
    val isLoadingCode = remember { mutableStateOf(false) }
    val useCode = remember { mutableStateOf<UseCodeInfo?>(null) }
    // Starts true so that the first frame reads 加载中... rather than 订单不存在 before any load has run.
    val isLoading = remember { mutableStateOf(true) }
    // Only the use-code loaders write this; loadGroupBuyOrderDetail is not given it.
    val codeError = remember { mutableStateOf<String?>(null) }
    // Runs once per orderId; the holders passed in are the ones the loader may write.
    LaunchedEffect(orderId) { loadGroupBuyOrderDetail(orderId, detail, isLoadingCode, useCode, isLoading) }
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsGroupBuyOrderDetailScreenKt.`lambda$1797508075`)
            ComposableSingletonsGroupBuyOrderDetailScreenKt.`lambda$117039180`()
        }
        val order = detail.value
        // With no order, the rest of the column is skipped, and isLoading decides between the
        // loading text and the not-found text.
        if (order == null) {
            Text(if (isLoading.value) "加载中..." else "订单不存在", Modifier.padding(32.dp), color = ThemeColor.fontSecondary)
            return@Column
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(order.gname.orEmpty(), color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(orderStatusLabel(order.orderStat), color = ThemeColor.primary, fontSize = 15.sp)
            DetailLine("订单号", order.gokey)
            DetailLine("数量", order.quantity.toString())
            DetailLine("团购价", "¥${formatPrice(order.groupPrice)}")
            // Points are shown as money at ten to one, so integral 50 passes 5.0 to formatPrice;
            // zero or less hides the line.
            if (order.integral > 0) DetailLine("积分抵扣", "¥${formatPrice(order.integral / 10.0)}")
            DetailLine("实付", "¥${formatPrice(order.payAmount)}")
            // Only status 21 gets the use-code block.
            if (order.orderStat == 21) {
                Spacer(Modifier.size(8.dp))
                val code = useCode.value
                when {
                    // A present code wins over the loading flag, so during a refresh the old code
                    // stays visible and only its refresh button is disabled.
                    code != null && code.code.isNotBlank() -> Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.bgs).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("使用码", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                        // Remembered per code string, so the QR bitmap is rebuilt only when the
                        // code changes; a null result simply shows no image.
                        remember(code.code) { CommercePosterGenerator.createQrCodeBitmap(code.code, 480) }?.let {
                            Image(it.asImageBitmap(), "使用码二维码", Modifier.size(180.dp))
                        }
                        Text(code.code, color = ThemeColor.font, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        // Refresh skips the status lookup and asks the server to generate a new
                        // code.
                        TextButton(onClick = { scope.launch { loadUseCodeThird(orderId, isLoadingCode, useCode, codeError) } }, enabled = !isLoadingCode.value) {
                            Text("刷新使用码")
                        }
                    }
                    isLoadingCode.value -> Text("使用码加载中...", color = ThemeColor.fontSecondary)
                    else -> TextButton(onClick = { scope.launch { loadUseCodeFirst(orderId, isLoadingCode, useCode, codeError) } }) {
                        // After a failure the button reads the error plus 重试, for example 网络错误，重试.
                        // Pressing it runs the status lookup first.
                        Text(codeError.value?.let { "$it，重试" } ?: "获取使用码")
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes all spare width, which pushes the value to the right edge.
        Text(label, Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 14.sp)
        Text(value, color = ThemeColor.font, fontSize = 14.sp)
    }
}

/**
 * Adapts the three MutableState holders to the setter callbacks loadUseCode takes, so each write
 * lands in its state.
 */
private suspend fun loadUseCodeFirst(orderId: String, isLoading: MutableState<Boolean>, useCode: MutableState<UseCodeInfo?>, errorMessage: MutableState<String?>) =
    loadUseCode(orderId, { isLoading.value = it }, { useCode.value = it }, { errorMessage.value = it })

/**
 * Differs from the loader above only by passing true as loadUseCode's extra final argument.
 */
private suspend fun loadUseCodeThird(orderId: String, isLoading: MutableState<Boolean>, useCode: MutableState<UseCodeInfo?>, errorMessage: MutableState<String?>) =
    loadUseCode(orderId, { isLoading.value = it }, { useCode.value = it }, { errorMessage.value = it }, true)

/** The order's current use code (status), or a new one when there is none or [refresh] asks for it. */
private suspend fun loadUseCode(
    orderId: String,
    setLoading: (Boolean) -> Unit,
    setUseCode: (UseCodeInfo?) -> Unit,
    setError: (String?) -> Unit,
    refresh: Boolean = false
) {
    val apiService = DalrorelApplication.apiService
    setLoading(true)
    // Clears the previous error at the start of each attempt.
    setError(null)
    try {
        // Without refresh, the existing code is reused when the status call succeeds with a
        // non-blank code; a blank or failed status falls through to generation.
        if (!refresh) {
            val status = apiService.getGroupBuyUseCodeStatus(orderId)
            if (status.isSuccess && !status.data?.code.isNullOrBlank()) {
                setUseCode(status.data)
                // Returning from inside try still runs finally, so the loading flag is cleared on
                // this path too.
                return
            }
        }
        val response = apiService.generateGroupBuyUseCode(orderId)
        val generated = response.data
        if (response.isSuccess && generated != null) {
            // The generated code is wrapped as a fresh UseCodeInfo with status 0, keeping its
            // code, QR URL and expiry.
            setUseCode(UseCodeInfo(code = generated.code, qrcodeUrl = generated.qrcodeUrl, status = 0, expireTime = generated.expireTime))
        } else {
            // A failed or empty generation leaves any earlier use code untouched and only sets the
            // error.
            setError(response.message)
        }
    } catch (e: Exception) {
        // Any thrown exception becomes an error text, with 使用码加载失败 when the exception carries no
        // message.
        setError(e.message ?: "使用码加载失败")
    } finally {
        // Runs on success, failure, early return and exception alike, so the loading flag is reset
        // on every path.
        setLoading(false)
    }
}

/** Loads the use code for [orderId]; a failure is shown as a notice. */
internal suspend fun generateOrRefreshUseCode(orderId: String, setLoading: (Boolean) -> Unit, setUseCode: (UseCodeInfo?) -> Unit) =
    loadUseCode(orderId, setLoading, setUseCode, { error -> if (error != null) NotificationManager.showError("使用码加载失败", error) })
