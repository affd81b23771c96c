/*
 * Shows the payment sheet for one order: the amount sits in the top bar, with a WeChat/Alipay
 * picker when the amount is positive, a status card and a pay button. Pressing the button can
 * first fetch a new order number through fetchPayParams. processPayment then gets payment
 * parameters from the backend and hands them to PaymentManager for the chosen SDK. After a
 * successful launch it starts startPaymentStatusPolling, which asks the backend every 2 seconds
 * whether the order is paid. All outcomes come back through callbacks that write this composable's
 * remembered state, and the screen redraws from that state; any failure or cancellation opens
 * RepaymentScreen.
 */
package com.dalrorel.ty.ui.order

import com.dalrorel.ty.data.api.ApiService
import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.payment.PaymentManager
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.findActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 支付页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(
    orderNumber: String,
    amount: Double,
    fetchPayParams: (suspend () -> String)? = null,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the lookup runs again only when the composition context changes; the
    // result may be null, and the pay button checks for that before launching anything.
    val activity = remember(context) {
        context.findActivity()
    }
    // Coroutines launched here are cancelled when the screen leaves composition, while the
    // GlobalScope launches inside processPayment are not tied to this scope.
    val scope = rememberCoroutineScope()
    // One instance serves both the button path through processPayment and the polling run started
    // by the WeChat result listener below.
    val apiService = DalrorelApplication.apiService
    
    // 当前订单号
    var currentOrderNumber by remember { mutableStateOf(orderNumber) }

    // 支付方式选择
    var paymentMethod by remember { mutableStateOf(PaymentMethod.WECHAT) }
    
    // 支付状态
    var isProcessing by remember { mutableStateOf(false) }
    // Shown only inside the FAILED/CANCELLED card; while it is null, that card is hidden even in
    // those states.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Also guards the callbacks: failures are applied only while PROCESSING, and success is
    // applied once. Late or repeated results from the overlapping polling runs therefore cannot
    // overwrite a recorded success or cancellation.
    var paymentStatus by remember { mutableStateOf(PaymentStatus.PENDING) }
    // Set to true by every failure or cancellation callback and by a fetchPayParams error; it is
    // cleared by both RepaymentScreen exits.
    var showRepayment by remember { mutableStateOf(false) }
    // Written by onStart only once an SDK launch has succeeded; the WeChat result listener skips
    // polling while it is null, and both RepaymentScreen exits reset it.
    var paymentStartAt by remember { mutableStateOf<Long?>(null) }

    // UI
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "¥${formatPrice(amount)}",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onDismiss) {
                        Text("取消", color = ThemeColor.font)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.surface
                )
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shadowElevation = 8.dp
            ) {
                // Disabled only while isProcessing is true. processPayment clears that flag in its
                // finally block, which for Alipay runs before the SDK callback because that call
                // is launched in a separate coroutine.
                Button(
                    onClick = {
                        if (activity == null) {
                            // Without an Activity, nothing is requested, and the failure card
                            // shows. showRepayment stays false on this path, so RepaymentScreen
                            // does not open.
                            println("❌ [PaymentScreen] 无法获取Activity上下文")
                            println("   - context=${context.javaClass.name}")
                            errorMessage = "无法获取Activity上下文"
                            paymentStatus = PaymentStatus.FAILED
                        } else {
                            // Set before any network call so the loading card appears at once;
                            // onFailed only takes effect while the status is PROCESSING, so this
                            // assignment is also what lets later failures be recorded.
                            paymentStatus = PaymentStatus.PROCESSING
                            scope.launch {
                                // When fetchPayParams is given, it runs first, and its returned
                                // string becomes the order number for processPayment, polling and
                                // RepaymentScreen. A thrown exception ends this attempt as FAILED
                                // and opens RepaymentScreen without contacting the payment API.
                                if (fetchPayParams != null) {
                                    try {
                                        currentOrderNumber = fetchPayParams()
                                    } catch (e: Exception) {
                                        errorMessage = e.message ?: "支付失败"
                                        paymentStatus = PaymentStatus.FAILED
                                        showRepayment = true
                                        return@launch
                                    }
                                }
                                // Callback rules: onStart clears the old error and records the
                                // start time. onSuccess is ignored once SUCCESS is set. onFailed
                                // is ignored unless the status is PROCESSING, so a timeout that
                                // arrives after success or cancellation changes nothing.
                                // onCancelled always applies.
                                processPayment(
                                    activity = activity,
                                    apiService = apiService,
                                    orderNumber = currentOrderNumber,
                                    paymentMethod = paymentMethod,
                                    onProcessing = { isProcessing = it },
                                    onStart = {
                                        paymentStatus = PaymentStatus.PROCESSING
                                        errorMessage = null
                                        paymentStartAt = System.currentTimeMillis()
                                    },
                                    onSuccess = {
                                        if (paymentStatus == PaymentStatus.SUCCESS) return@processPayment
                                        paymentStatus = PaymentStatus.SUCCESS
                                        onPaymentSuccess()
                                    },
                                    onFailed = { message ->
                                        if (paymentStatus != PaymentStatus.PROCESSING) return@processPayment
                                        errorMessage = message
                                        paymentStatus = PaymentStatus.FAILED
                                        showRepayment = true
                                    },
                                    onCancelled = { message ->
                                        errorMessage = message
                                        paymentStatus = PaymentStatus.CANCELLED
                                        showRepayment = true
                                    }
                                )
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                        .height(50.dp),
                    enabled = !isProcessing,
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColor.primary,
                        contentColor = ThemeColor.fonts,
                        disabledContainerColor = ThemeColor.primary.copy(alpha = 0.6f),
                        disabledContentColor = ThemeColor.fonts.copy(alpha = 0.6f)
                    )
                ) {
                    // The label follows isProcessing, so it shows "处理中..." only during the request
                    // and SDK hand-off, not during polling.
                    if (isProcessing) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            TyLoadingIndicator(Modifier.size(16.dp), ThemeColor.fonts, 2.dp)
                            Text(
                                text = "处理中...",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    } else {
                        Text(
                            text = "立即支付",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        },
        containerColor = ThemeColor.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A zero, negative or NaN amount hides the picker, but paymentMethod keeps its WECHAT
            // default and is still passed to processPayment.
            if (amount > 0.0) {
                PaymentMethodSection(
                    method = paymentMethod,
                    onSelect = { paymentMethod = it }
                )
            }

            // PENDING falls through to the else branch and shows no card.
            when (paymentStatus) {
                PaymentStatus.PROCESSING -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = ThemeColor.surface)
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The title text uses the currently selected method, so changing the
                            // picker during PROCESSING changes this label.
                            TyLoadingIndicator()
                            Text(
                                text = "正在跳转到${paymentMethod.title}...",
                                color = ThemeColor.font
                            )
                        }
                    }
                }
                PaymentStatus.SUCCESS -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF4CAF50).copy(alpha = 0.1f))
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text("支付成功")
                        }
                    }
                }
                // Both end states share one card, and it appears only when errorMessage is
                // non-null.
                PaymentStatus.FAILED, PaymentStatus.CANCELLED -> {
                    errorMessage?.let { msg ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFF3B30).copy(alpha = 0.1f))
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "❌ $msg",
                                    color = Color(0xFFFF3B30),
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    // Drawn after the Scaffold so it lays over the sheet. Its onDismiss returns this screen to
    // PENDING with the same currentOrderNumber, so pay can be pressed again. Its onRetry closes it
    // and calls this screen's own onDismiss instead of restarting payment here.
    if (showRepayment) {
        RepaymentScreen(
            orderNumber = currentOrderNumber,
            amount = amount,
            onDismiss = {
                paymentStatus = PaymentStatus.PENDING
                errorMessage = null
                paymentStartAt = null
                showRepayment = false
            },
            onRetry = {
                showRepayment = false
                paymentStartAt = null
                onDismiss()
            }
        )
    }

    // 监听微信支付结果，随后轮询后端支付状态
    LaunchedEffect(currentOrderNumber) {
        // Every emission of the WeChat result flow starts a fresh polling run, but only while the
        // status is still PROCESSING and a start time has been recorded; otherwise the emission is
        // ignored. This run is separate from the one processPayment already started, so two polls
        // can run for the same order; a failure counts only while the status is still PROCESSING, a
        // success only once.
        PaymentManager.wechatResultFlow.collect {
            // Each emission gets its own coroutine on the composition scope, so collect keeps
            // receiving while a run polls. A new currentOrderNumber restarts the collector but
            // does not cancel runs already launched, because they belong to scope, not to the
            // effect.
            scope.launch {
                if (paymentStatus != PaymentStatus.PROCESSING) return@launch
                val startedAt = paymentStartAt ?: return@launch
                // currentOrderNumber is read when this run starts, so the run keeps polling that
                // order even if the number changes later.
                startPaymentStatusPolling(
                    apiService = apiService,
                    orderNumber = currentOrderNumber,
                    startedAt = startedAt,
                    onSuccess = {
                        if (paymentStatus == PaymentStatus.SUCCESS) return@startPaymentStatusPolling
                        paymentStatus = PaymentStatus.SUCCESS
                        onPaymentSuccess()
                    },
                    onFailed = { message ->
                        if (paymentStatus != PaymentStatus.PROCESSING) return@startPaymentStatusPolling
                        errorMessage = message
                        paymentStatus = PaymentStatus.FAILED
                        showRepayment = true
                    },
                    onCancelled = { message ->
                        errorMessage = message
                        paymentStatus = PaymentStatus.CANCELLED
                        showRepayment = true
                    }
                )
            }
        }
    }
}

/**
 * Always lists both methods in the same order and ticks the one equal to method; the choice is
 * stored by the caller through onSelect.
 */
@Composable
private fun PaymentMethodSection(
    method: PaymentMethod,
    onSelect: (PaymentMethod) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PaymentMethodRow(
            method = PaymentMethod.WECHAT,
            selected = method == PaymentMethod.WECHAT,
            onClick = { onSelect(PaymentMethod.WECHAT) }
        )
        PaymentMethodRow(
            method = PaymentMethod.ALIPAY,
            selected = method == PaymentMethod.ALIPAY,
            onClick = { onSelect(PaymentMethod.ALIPAY) }
        )
    }
}

/**
 * The whole card is clickable. The icon comes from an exhaustive when, so any new PaymentMethod
 * value needs a drawable branch here before this compiles.
 */
@Composable
private fun PaymentMethodRow(
    method: PaymentMethod,
    selected: Boolean,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = ThemeColor.surface.copy(alpha = 0.8f)),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(
                    id = when (method) {
                        PaymentMethod.WECHAT -> com.dalrorel.ty.R.drawable.ic_wechat_pay
                        PaymentMethod.ALIPAY -> com.dalrorel.ty.R.drawable.ic_alipay
                    }
                ),
                contentDescription = method.title,
                modifier = Modifier.size(24.dp),
                tint = ThemeColor.font
            )
            Text(
                text = method.title,
                color = ThemeColor.font,
                fontSize = 16.sp
            )
            // The weighted spacer takes the leftover width, pushing the selection icon to the
            // row's end.
            Spacer(modifier = Modifier.weight(1f))
            // The filled check marks the chosen method; the outlined circle marks the other.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "已选中",
                    modifier = Modifier.size(24.dp),
                    tint = ThemeColor.accent
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Circle,
                    contentDescription = "未选中",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Gray
                )
            }
        }
    }
}

/**
 * 支付处理函数
 */
private suspend fun processPayment(
    activity: Activity,
    apiService: com.dalrorel.ty.data.api.ApiService,
    orderNumber: String,
    paymentMethod: PaymentMethod,
    onProcessing: (Boolean) -> Unit,
    onStart: () -> Unit,
    onSuccess: () -> Unit,
    onFailed: (String) -> Unit,
    onCancelled: (String) -> Unit
) {
    // isProcessing is true only between this call and the finally block, which covers the request
    // and the SDK hand-off; the polling started below keeps running after this function returns.
    onProcessing(true)
    try {
        println("==================== [支付] 开始 ====================")
        println("💳 [Payment] 发起支付")
        println("   - 订单号: $orderNumber")
        println("   - 支付方式: ${paymentMethod.title} (${paymentMethod.value})")
        println("📡 [Payment] 调用支付初始化API: /api/v1/odr/info/pay")
        println("   ========================================")
        println("   📦 Retrofit请求参数（复刻iOS的APIManager.swift）:")
        println("     @Field(\"okey\") = $orderNumber")
        println("     @Field(\"paytype\") = ${paymentMethod.value} (${paymentMethod.title})")
        println("     @Field(\"paychn\") = 2 (APP支付)")
        println("   ========================================")
        println("   🔍 对应iOS参数: paytype=${paymentMethod.value}, paychn=2")
        println("   ========================================")

        // okey carries the order number, and paytype carries the method's value; paychn is always
        // 2 here.
        val response = apiService.initiatePayment(
            okey = orderNumber,
            paytype = paymentMethod.value,
            paychn = 2
        )
        
        println("📊 [Payment] API响应:")
        println("   - code: ${response.code}")
        println("   - success: ${response.isSuccess}")
        
        // A non-success response or missing data ends with onFailed and no SDK call; a null
        // message falls back to a default text.
        if (!response.isSuccess || response.data == null) {
            println("❌ [Payment] API返回失败")
            onFailed(response.message ?: "获取支付参数失败")
            return
        }

        // data was checked non-null just above.
        val payParams = response.data!!
        println("✅ [Payment] 获取支付参数成功")
        println("   - param: ${payParams.param != null}")
        
        // 输出后端返回的支付参数
        if (payParams.param != null) {
            println("========================================")
            println("📦 [Payment] 后端返回的支付参数:")
            println("   - appid: ${payParams.param.appid}")
            println("   - partnerid: ${payParams.param.partnerid}")
            println("   - prepayid: ${payParams.param.prepayid}")
            println("   - packageValue: ${payParams.param.packageValue}")
            println("   - noncestr: ${payParams.param.noncestr}")
            println("   - timestamp: ${payParams.param.timestamp}")
            println("   - sign: ${payParams.param.sign}")
            println("========================================")
        }

        // Each branch reports a failed launch through onFailed. A successful launch calls onStart,
        // then starts polling with its own timestamp.
        when (paymentMethod) {
            PaymentMethod.WECHAT -> {
                println("📱 [Payment] 调用微信支付SDK...")
                // A success flag from PaymentManager is treated as "launched" only; the later
                // backend polling decides whether the order is paid. The polling runs in
                // GlobalScope, so it outlives this screen.
                PaymentManager.processWechatPayment(payParams) { success, message ->
                    if (success) {
                        println("✅ [Payment] 微信支付启动成功，等待用户完成支付...")
                        // This timestamp goes to the polling run, while onStart stores a separate
                        // one in paymentStartAt for the WeChat result listener.
                        val startedAt = System.currentTimeMillis()
                        onStart()
                        GlobalScope.launch {
                            startPaymentStatusPolling(
                                apiService = apiService,
                                orderNumber = orderNumber,
                                startedAt = startedAt,
                                onSuccess = onSuccess,
                                onFailed = onFailed,
                                onCancelled = onCancelled
                            )
                        }
                    } else {
                        println("❌ [Payment] 微信支付启动失败: $message")
                        onFailed(message ?: "微信支付启动失败")
                    }
                }
            }
            PaymentMethod.ALIPAY -> {
                println("📱 [Payment] 调用支付宝SDK...")
                // Runs on the main dispatcher in its own coroutine, so processPayment does not
                // wait for the Alipay result before its finally block runs.
                GlobalScope.launch(Dispatchers.Main) {
                    PaymentManager.processAlipayPayment(activity, payParams) { success, message ->
                        if (success) {
                            println("✅ [Payment] 支付宝支付启动成功，等待用户完成支付...")
                            val startedAt = System.currentTimeMillis()
                            onStart()
                            GlobalScope.launch {
                                startPaymentStatusPolling(
                                    apiService = apiService,
                                    orderNumber = orderNumber,
                                    startedAt = startedAt,
                                    onSuccess = onSuccess,
                                    onFailed = onFailed,
                                    onCancelled = onCancelled
                                )
                            }
                        } else {
                            println("❌ [Payment] 支付宝支付启动失败: $message")
                            onFailed(message ?: "支付宝支付启动失败")
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Catches exceptions thrown by the request or by code running directly in this coroutine,
        // and turns them into onFailed. Exceptions inside the GlobalScope launches are not caught
        // here.
        println("❌ [Payment] 支付异常: ${e.message}")
        e.printStackTrace()
        onFailed(e.message ?: "支付失败")
    } finally {
        onProcessing(false)
        println("==================== [支付] 结束 ====================")
    }
}

/**
 * 支付状态轮询函数
 */
private suspend fun startPaymentStatusPolling(
    apiService: com.dalrorel.ty.data.api.ApiService,
    orderNumber: String,
    startedAt: Long,
    onSuccess: () -> Unit,
    onFailed: (String) -> Unit,
    onCancelled: (String) -> Unit
) {
    println("🔄 [Payment] 启动支付状态轮询（每2秒检查一次）")
    // attempt counts checks made, including ones that threw, toward tolerance.
    var attempt = 0
    // 30 checks with a 2-second delay before each give about 60 seconds plus request time before
    // the timeout.
    val tolerance = 30 // 最多轮询30次（60秒）
    
    while (attempt < tolerance) {
        // The delay comes first, so the first check happens about 2 seconds after start rather
        // than at once.
        delay(2000) // 每2秒检查一次
        attempt++
        
        try {
            println("📡 [Payment] 检查支付状态... (第${attempt}次)")
            val status = apiService.checkPaymentStatus(orderNumber)
            
            // An unsuccessful response, null data or any status other than 12 only uses up the
            // attempt; status 12 alone ends the loop with onSuccess.
            if (status.isSuccess && status.data != null) {
                val paymentStatusValue = status.data.status
                println("   - status: $paymentStatusValue (11=待支付, 12=已支付)")
                
                if (paymentStatusValue == 12) {
                    println("✅ [Payment] 检测到支付成功！")
                    onSuccess()
                    return
                }
            }
        } catch (e: Exception) {
            // A failed request is logged and polling continues, so network errors lead to the
            // timeout instead of ending the loop early.
            println("⚠️ [Payment] 检查支付状态异常: ${e.message}")
        }
    }
    
    println("⏰ [Payment] 支付状态轮询超时（60秒）")
    // Reached only after all 30 checks fail to see status 12; the message points the user to the
    // order list.
    onFailed("支付超时，请在订单列表中查看订单状态")
}

/**
 * NaN, infinity and zero all give "0"; other values get two decimals, for example 12.5 gives
 * "12.50" and -3.0 gives "-3.00". String.format uses the default locale, so the decimal mark
 * follows the device.
 */
private fun formatPrice(price: Double): String {
    return if (price.isNaN() || price.isInfinite() || price == 0.0) {
        "0"
    } else {
        String.format("%.2f", price)
    }
}

/**
 * Lets other code in the module run the same polling loop; it adds a log line before onSuccess and
 * passes the other callbacks through unchanged.
 */
internal suspend fun pollPaymentStatus(
    apiService: ApiService,
    orderNumber: String,
    startedAt: Long,
    onSuccess: () -> Unit,
    onFailed: (String) -> Unit,
    onCancelled: (String) -> Unit,
) {
    startPaymentStatusPolling(
        apiService = apiService,
        orderNumber = orderNumber,
        startedAt = startedAt,
        onSuccess = {
            println("✅ [Payment] 支付成功！")
            onSuccess()
        },
        onFailed = onFailed,
        onCancelled = onCancelled,
    )
}
