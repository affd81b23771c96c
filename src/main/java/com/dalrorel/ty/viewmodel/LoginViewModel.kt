/*
 * Drives the login screen: SMS-code phone login, WeChat and Douyin authorization, binding a phone
 * number to a third-party account, and logout. State goes out through read-only StateFlows backed
 * by private or module-internal mutable flows, and all network work runs in viewModelScope. Phone
 * login runs sendVerificationCode, which records the number and starts a cooldown, then login,
 * which saves the token, fetches the profile and updates UserSession and AccountManager.
 * Third-party login starts with startWeChatLogin or startDouyinLogin; auth results reach
 * handle*AuthSuccess through the managers' authState flows collected from init. When the server
 * answers needBind == 1, the code is kept and loginWithPhoneBinding later sends it with the phone
 * number, and setCurrentActivity must be called before the Douyin flow can start.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.DouyinLoginManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.WeChatLoginManager
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.local.TokenManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * tokenManager persists the token and user id, answers isLoggedIn and is cleared on logout;
 * apiService makes every network call made here.
 */
class LoginViewModel(
    private val tokenManager: TokenManager,
    private val apiService: ApiService
) : ViewModel() {
    
    /**
     * Starts false and is corrected asynchronously by checkLoginStatus from init, so an early
     * collector can briefly see false before the stored status arrives; each successful login path
     * sets it true and logout sets it false.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    
    /**
     * True while a send, login or third-party exchange coroutine runs; each of them resets it in
     * finally, and startWeChatLogin and startDouyinLogin read it to ignore taps.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    /**
     * Internal rather than private, so other code in the module can post messages here; null means
     * nothing to show. It is cleared at the start of each request, by clearError and by
     * onPhoneInputChanged when the number changes.
     */
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    /**
     * Seconds left before another SMS may be requested; 0 means sending is allowed, and
     * sendVerificationCode refuses while it is above 0.
     */
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    // 微信/抖音授权中状态
    internal val _isWeChatAuthorizing = MutableStateFlow(false)
    /**
     * The backing flag is internal, so module code can set it; in this file it is only ever
     * cleared, in handleWeChatAuthSuccess, while startWeChatLogin reads it to reject repeat taps.
     */
    val isWeChatAuthorizing: StateFlow<Boolean> = _isWeChatAuthorizing.asStateFlow()

    /**
     * Same arrangement for Douyin: startDouyinLogin reads it and handleDouyinAuthSuccess clears
     * it.
     */
    internal val _isDouyinAuthorizing = MutableStateFlow(false)
    val isDouyinAuthorizing: StateFlow<Boolean> = _isDouyinAuthorizing.asStateFlow()

    // 第三方登录需要绑定手机号状态
    private val _needPhoneBinding = MutableStateFlow(false)
    /**
     * Raised when a third-party login answers needBind == 1; lowered only by a successful
     * loginWithPhoneBinding or by cancelPhoneBinding.
     */
    val needPhoneBinding: StateFlow<Boolean> = _needPhoneBinding.asStateFlow()

    // 保存收到的授权码（用于绑定手机号后调用API）
    private var wechatLoginCode: String? = null
    /**
     * At most one of these is non-null at a time, because each success handler clears the other
     * when it stores its own. Both are passed to loginWithBinding and cleared on success or
     * cancel.
     */
    private var douyinLoginCode: String? = null

    // 保存已发送验证码的手机号（用于检测手机号变化）
    private var lastSmsPhone: String? = null
    
    /**
     * Kept so that a new countdown or a reset can cancel the running ticker, which means only one
     * loop ever decrements _countdown.
     */
    private var countdownJob: Job? = null

    /**
     * Each call launches its own coroutine in viewModelScope, so their order does not matter and
     * all of them are cancelled when the ViewModel is cleared.
     */
    init {
        checkLoginStatus()
        // 观察微信授权状态
        observeWeChatAuthState()
        // 观察抖音授权状态
        observeDouyinAuthState()
    }

    /**
     * 检查微信是否安装
     */
    fun isWeChatInstalled(): Boolean = WeChatLoginManager.isWeChatInstalled()

    /**
     * 检查抖音是否安装
     */
    fun isDouyinInstalled(): Boolean = DouyinLoginManager.isDouyinInstalled()

    // 持有当前Activity引用（用于抖音授权）
    internal var currentActivity: android.app.Activity? = null

    /**
     * 设置当前Activity
     */
    fun setCurrentActivity(activity: android.app.Activity?) {
        // A plain field: startDouyinLogin reads it at call time and refuses to start when it is
        // null, so passing null drops the reference.
        currentActivity = activity
    }

    /**
     * 观察微信授权状态
     */
    private fun observeWeChatAuthState() {
        // The coroutine stays suspended in collect for as long as the scope lives, so the observer
        // lasts until the ViewModel is cleared.
        viewModelScope.launch {
            // Login-scene successes are exchanged for a session; failures, cancels and denials
            // clear the authorising flag and show their message.
            WeChatLoginManager.authState.collect(WeChatAuthStateCollector(this@LoginViewModel))
        }
    }

    /**
     * 观察抖音授权状态
     */
    private fun observeDouyinAuthState() {
        // The collector gets this instance, whose internal members (the authorising flags,
        // _errorMessage, handleDouyinAuthSuccess, currentActivity) are reachable from module code.
        viewModelScope.launch {
            DouyinLoginManager.authState.collect(DouyinAuthStateCollector(this@LoginViewModel))
        }
    }
    
    /**
     * 启动倒计时
     * @param seconds 倒计时秒数，默认60秒
     */
    private fun startCountdown(seconds: Int = 60) {
        // 取消之前的倒计时（如果存在）
        countdownJob?.cancel()
        
        // 立即设置倒计时
        _countdown.value = seconds
        
        // 启动新的倒计时协程
        countdownJob = viewModelScope.launch {
            // The value is set before launch, so the first check sees it. Example:
            // startCountdown(60) shows 60 at once, 59 after one second, and reaches 0 after sixty
            // ticks, when the loop exits.
            while (_countdown.value > 0) {
                // delay is a cancellation point, so a cancel from resetCountdown or a newer
                // startCountdown stops the loop here before it subtracts again.
                delay(1000)
                // Read-then-write on the flow; this relies on only one loop running, because two
                // loops would each subtract and a 60-second wait would end in about 30.
                _countdown.value -= 1
            }
        }
    }
    
    /**
     * 重置倒计时（允许重新发送）
     */
    fun resetCountdown() {
        // Cancelling before zeroing matters: an uncancelled loop waiting in delay would wake and
        // turn 0 into -1.
        countdownJob?.cancel()
        _countdown.value = 0
        // 不清除 lastSmsPhone，保留以便后续检测
    }
    
    /**
     * 通知ViewModel手机号已改变
     * 清除倒计时，允许立即发送新验证码
     */
    fun onPhoneInputChanged(phone: String) {
        // 如果之前发送过验证码，且手机号改变了，清除倒计时
        if (lastSmsPhone != null && lastSmsPhone!!.isNotBlank() && lastSmsPhone != phone) {
            // Example: a code was sent to number A and 45 seconds remain; the user edits it to B,
            // so A != B resets the countdown to 0 and B can be sent at once. With no prior
            // successful send, lastSmsPhone is null and edits change nothing.
            resetCountdown()
            // 清除错误信息
            _errorMessage.value = null
        }
    }
    
    /**
     * Runs once from init; until it completes, isLoggedIn keeps its initial false.
     */
    private fun checkLoginStatus() {
        viewModelScope.launch {
            _isLoggedIn.value = tokenManager.isLoggedIn()
        }
    }
    
    /**
     * 发送验证码
     */
    fun sendVerificationCode(phone: String, onSuccess: () -> Unit) {
        // 如果倒计时正在进行，直接返回
        if (_countdown.value > 0) {
            // Checked synchronously before any coroutine starts, so taps during the cooldown never
            // reach the API; with 42 seconds left the message names 42.
            _errorMessage.value = "请 ${_countdown.value} 秒后再试"
            return
        }
        
        viewModelScope.launch {
            // Loading is raised and any earlier error cleared before the request, so the UI never
            // shows a stale message beside the spinner.
            _isLoading.value = true
            _errorMessage.value = null
            
            try {
                // 1. 调用 API 发送验证码
                val response = apiService.sendSmsCode(
                    countryCode = "86",
                    mobile = phone,
                    captchaType = "login"
                )
                
                println("🔍 [LoginViewModel] 验证码API响应: code=${response.code}, message=${response.message}")
                
                // 2. 检查响应
                if (response.isSuccess) {
                    // ✅ 发送成功
                    println("✅ [LoginViewModel] 验证码发送成功，调用 onSuccess")
                    
                    // 记录这次发送验证码的手机号
                    lastSmsPhone = phone
                    
                    // 启动60秒倒计时
                    startCountdown(60)
                    
                    // Called after the countdown has started, so the UI already sees a non-zero
                    // countdown when the callback runs.
                    onSuccess()
                } else {
                    // ❌ 服务器返回错误码
                    println("❌ [LoginViewModel] 验证码发送失败: ${response.message}")
                    
                    // A null server message falls back to a generic text. If the message contains
                    // any of the three busy or try-later keywords, a 30-second cooldown replaces
                    // the server text; for example a message containing 繁忙 sets countdown to 30.
                    val errorMsg = response.message ?: "发送失败，请稍后重试"
                    // 检查是否是繁忙错误
                    if (errorMsg.contains("繁忙") || errorMsg.contains("频繁") || errorMsg.contains("稍后")) {
                        // 繁忙错误：启动30秒冷却
                        startCountdown(30)
                        // lastSmsPhone is not updated on failure, so if no send has yet succeeded,
                        // onPhoneInputChanged cannot clear this cooldown and it holds across
                        // number edits.
                        _errorMessage.value = "请 30 秒后再试"
                    } else {
                        // 其他错误：直接显示错误信息
                        _errorMessage.value = errorMsg
                    }
                }
            } catch (e: HttpException) {
                // 3. HTTP 错误（如 500）
                val errorBody = e.response()?.errorBody()?.string()
                // string() consumes the error body, so it is read once here and the same text
                // feeds both the JSON parse and the raw 500 check below.
                println("❌ [LoginViewModel] HTTP错误: code=${e.code()}, body=$errorBody")
                
                // 尝试从错误体中解析错误信息
                val errorMsg = try {
                    // Takes the JSON "message" field; a missing body, an empty message or
                    // malformed JSON all yield "", never null, so the keyword checks can run on a
                    // plain string.
                    errorBody?.let {
                        org.json.JSONObject(it).optString("message", "").takeIf { msg -> msg.isNotEmpty() }
                    } ?: ""
                } catch (ex: Exception) {
                    ""
                }
                
                // 检查是否是繁忙错误
                if (errorMsg.contains("繁忙") || errorMsg.contains("频繁") || errorMsg.contains("稍后") || 
                    (e.code() == 500 && (errorBody?.contains("繁忙") == true))) {
                    // 繁忙错误：启动30秒冷却
                    startCountdown(30)
                    // Reached by a keyword in the parsed message or by an HTTP 500 whose raw body
                    // mentions 繁忙, even when that body is not valid JSON.
                    _errorMessage.value = "请 30 秒后再试"
                } else {
                    // Fallback order: the parsed message if non-empty, otherwise a server-busy
                    // text for 500, otherwise the status code; for example a 404 with no message
                    // shows 发送失败 (404).
                    _errorMessage.value = errorMsg.takeIf { it.isNotEmpty() } 
                        ?: if (e.code() == 500) "服务器繁忙，请稍后重试" else "发送失败 (${e.code()})"
                }
            } catch (e: Exception) {
                // 4. 其他错误（网络错误等）
                println("❌ [LoginViewModel] 网络错误: ${e.message}")
                // Covers every other exception, such as a connection failure, with one fixed
                // network message.
                _errorMessage.value = "网络错误，请检查网络连接"
                e.printStackTrace()
            } finally {
                // Runs on every path, so loading is cleared whether the send succeeded, failed or
                // threw.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Path: login API, then persist the token and uid, then fetch the full profile, then update
     * UserSession and AccountManager, then set isLoggedIn and call onSuccess. A failure of the
     * profile fetch alone does not fail the login.
     */
    fun login(phone: String, code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            try {
                val loginResp = apiService.login(
                    countryCode = "86",
                    mobile = phone,
                    smsCode = code
                )
                
                println("🔍 [LoginViewModel] 登录API响应: code=${loginResp.code}, message=${loginResp.message}")
                
                if (loginResp.isSuccess) {
                    // ✅ 使用 getDataOrThrow 安全获取 data
                    val data = loginResp.getDataOrThrow()
                    println("✅ [LoginViewModel] 登录API成功")
                    println("   - uid: ${data.uid}")
                    println("   - uname: ${data.uname}")
                    
                    // 保存 Token
                    tokenManager.saveToken(data.token)
                    // Persisted before the profile request, so the token is saved even if that
                    // request fails; every branch below updates the session with this same token.
                    tokenManager.saveUserId(data.uid.toString())
                    
                    // ✅ 获取完整的用户信息（包含balance）
                    println("=" .repeat(20) + " [获取用户信息] 开始 " + "=".repeat(20))
                    println("📡 [LoginViewModel] 调用 /api/v1/user/mine/info")
                    println("   - 对应iOS: APIManager.fetchUserInfo()")
                    println("   - 目的: 获取完整用户信息（包含balance）")
                    
                    // The inner try isolates the profile fetch: any failure in it falls back to
                    // basic info from the login response rather than reaching the outer error
                    // handling.
                    try {
                        val response = apiService.getMyUserInfo()
                        println("📊 [API响应] code=${response.code}, success=${response.isSuccess}")
                        
                        if (response.isSuccess && response.data != null) {
                            // ✅ JSON解析成功 - 使用 response.data
                            val userInfo = response.data as com.dalrorel.ty.data.api.UserInfo
                            println("✅ [JSON解析成功] 用户信息:")
                            println("   - uid: ${userInfo.uid}")
                            println("   - username: ${userInfo.username}")
                            println("   - city: ${userInfo.city}")
                            
                            // ✅ 重点检查特友币字段
                            println("   ========================================")
                            println("   ⭐⭐⭐ 特友币余额:")
                            println("   - balance原始值: ${userInfo.balance}")
                            println("   - balance类型: ${userInfo.balance?.javaClass?.simpleName}")
                            // The logged amount is balance divided by 10, with null taken as 0;
                            // for example a balance of 125 logs ¥12.5.
                            println("   - 转换金额: ¥${(userInfo.balance ?: 0) / 10.0}")
                            println("   ========================================")
                            
                            // UserSession and AccountManager get the same token and info, so the
                            // current session and the saved account list agree.
                            UserSession.update(data.token, userInfo)
                            // ✅ 同步保存到多账号管理器
                            AccountManager.addOrUpdateAccount(userInfo, data.token)
                            println("✅ [UserSession更新完成]")
                            println("   - currentUserId: ${UserSession.currentUserId}")
                            println("   - userInfo.balance: ${UserSession.userInfo?.balance}")
                            println("=" .repeat(20) + " [获取用户信息] 成功 " + "=".repeat(20))
                        } else {
                            println("⚠️ [API失败] code=${response.code}")
                            println("   - 使用登录基本信息，balance=0")
                            // Built from the login response; sex is converted to a string and
                            // balance is set explicitly to 0.
                            val basicUserInfo = com.dalrorel.ty.data.api.UserInfo(
                                uid = data.uid,
                                username = data.uname,
                                avatar = data.avatar,
                                mobile = data.mobile,
                                sex = data.sex.toString(),
                                balance = 0  // ✅ 确保balance字段存在
                            )
                            UserSession.update(data.token, basicUserInfo)
                            // ✅ 同步保存到多账号管理器
                            AccountManager.addOrUpdateAccount(basicUserInfo, data.token)
                        }
                    } catch (e: Exception) {
                        println("❌❌❌ [JSON解析失败] ❌❌❌")
                        println("   - 异常类型: ${e.javaClass.simpleName}")
                        println("   - 异常信息: ${e.message}")
                        println("   - 完整堆栈:")
                        e.printStackTrace()
                        println("   - 使用默认值 balance=0")
                        println("=" .repeat(20) + " [获取用户信息] 失败 " + "=".repeat(20))
                        
                        // 即使获取失败也要更新基本信息，并确保balance=0
                        val basicUserInfo = com.dalrorel.ty.data.api.UserInfo(
                            uid = data.uid,
                            username = data.uname,
                            avatar = data.avatar,
                            mobile = data.mobile,
                            sex = data.sex.toString(),
                            balance = 0  // ✅ 明确设置为0
                        )
                        // The same fallback as the non-success branch, so an exception and an
                        // unsuccessful response leave the session in the same state.
                        UserSession.update(data.token, basicUserInfo)
                        // ✅ 同步保存到多账号管理器
                        AccountManager.addOrUpdateAccount(basicUserInfo, data.token)
                    }
                    
                    // Reached on every path through the inner try, so a successful login call
                    // always ends logged in, even when the profile could not be loaded.
                    _isLoggedIn.value = true
                    println("✅ [LoginViewModel] 登录流程完成，调用 onSuccess")
                    
                    // 调用 onSuccess
                    onSuccess()
                } else {
                    // ❌ API 返回失败
                    println("❌ [LoginViewModel] 登录失败: ${loginResp.message}")
                    // A business code of 500, a message equal to "500", or a message mentioning
                    // 验证码 all become the fixed wrong-code text; any other message is shown as the
                    // server sent it.
                    _errorMessage.value = when {
                        loginResp.code == 500 -> "验证码错误"
                        loginResp.message == "500" -> "验证码错误"
                        loginResp.message?.contains("验证码") == true -> "验证码错误"
                        else -> loginResp.message
                    }
                }
            } catch (e: HttpException) {
                // ✅ 专门处理 HTTP 错误，解析错误体获取后端返回的 message
                val errorBody = e.response()?.errorBody()?.string()
                
                // 尝试从错误体中解析 message
                val errorMessage = try {
                    // Yields null for a missing body, an empty message or malformed JSON, and the
                    // catch below turns parse errors into null as well.
                    errorBody?.let {
                        val json = org.json.JSONObject(it)
                        json.optString("message", "").takeIf { msg -> msg.isNotEmpty() }
                    }
                } catch (ex: Exception) {
                    null
                }
                
                _errorMessage.value = when {
                    // Order matters: HTTP 500 maps to the wrong-code text before the server's own
                    // text is considered. For example, a 400 whose message is a format error shows
                    // that message, and a 400 with no body shows the generic retry text.
                    e.code() == 500 || errorMessage?.contains("验证码") == true -> "验证码错误"
                    errorMessage?.isNotBlank() == true -> errorMessage
                    else -> "登录失败，请稍后重试"
                }
                e.printStackTrace()
            } catch (e: Exception) {
                // ✅ 其他异常也检测是否包含 500
                _errorMessage.value = if (e.message?.contains("500") == true) {
                    "验证码错误"
                } else {
                    "登录失败：${e.message}"
                }
                e.printStackTrace()
            } finally {
                // Clears loading on every outcome, including after onSuccess has run.
                _isLoading.value = false
            }
        }
    }

    /**
     * 使用已收到的验证码登录+绑定手机号
     * 在第三方登录收到授权码并且需要绑定时调用
     */
    fun loginWithPhoneBinding(phone: String, smsCode: String, onSuccess: () -> Unit) {
        // Meant to run after handleWeChatAuthSuccess or handleDouyinAuthSuccess has stored a code.
        // Both stored codes are sent, and at most one of them is non-null.
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                println("📡 [LoginViewModel] 调用登录+绑定API")
                println("   - wechatLoginCode: ${wechatLoginCode?.take(10)}...")
                println("   - douyinLoginCode: ${douyinLoginCode?.take(10)}...")

                // 调用登录+绑定API
                val loginResp = apiService.loginWithBinding(
                    countryCode = "86",
                    mobile = phone,
                    smsCode = smsCode,
                    wechatCode = wechatLoginCode,
                    douyinCode = douyinLoginCode
                )

                println("🔍 [LoginViewModel] 绑定登录API响应: code=${loginResp.code}, message=${loginResp.message}")

                if (loginResp.isSuccess && loginResp.data != null) {
                    val thirdPartyData = loginResp.data!!
                    println("✅ [LoginViewModel] 绑定登录API成功")

                    // The stored code and the binding dialog are kept, so the user can retry with
                    // the same code.
                    if (thirdPartyData.needBind == 1) {
                        // 仍然需要绑定，这不应该发生
                        println("⚠️ [LoginViewModel] 绑定后仍需要绑定，可能出错")
                        _errorMessage.value = "绑定失败，请重试"
                    } else if (thirdPartyData.userInfo != null) {
                        // 登录成功
                        val userInfo = thirdPartyData.userInfo

                        // 清除授权码缓存
                        wechatLoginCode = null
                        // Codes are cleared only here and in cancelPhoneBinding, so a failed
                        // attempt leaves them in place for a retry.
                        douyinLoginCode = null

                        // 隐藏绑定弹窗
                        _needPhoneBinding.value = false

                        // 保存Token
                        tokenManager.saveToken(userInfo.token)
                        // This path fetches no full profile, so the session gets basic fields with
                        // balance 0, unlike handleThirdPartyLoginSuccess.
                        tokenManager.saveUserId(userInfo.uid.toString())

                        // 更新用户会话
                        val basicUserInfo = com.dalrorel.ty.data.api.UserInfo(
                            uid = userInfo.uid,
                            username = userInfo.uname,
                            avatar = userInfo.avatar,
                            mobile = userInfo.mobile,
                            sex = userInfo.sex.toString(),
                            balance = 0
                        )
                        UserSession.update(userInfo.token, basicUserInfo)
                        AccountManager.addOrUpdateAccount(basicUserInfo, userInfo.token)

                        // Set only after the token, session and account list are updated, so
                        // observers that react to it see a complete session.
                        _isLoggedIn.value = true
                        println("✅ [LoginViewModel] 绑定登录流程完成")
                        onSuccess()
                    } else {
                        println("❌ [LoginViewModel] 绑定成功但没有用户信息")
                        _errorMessage.value = "绑定成功但未获取到用户信息"
                    }
                } else {
                    println("❌ [LoginViewModel] 绑定登录失败: ${loginResp.message}")
                    // Same mapping as login, except that a null message falls back to a
                    // binding-failed text.
                    _errorMessage.value = when {
                        loginResp.code == 500 -> "验证码错误"
                        loginResp.message == "500" -> "验证码错误"
                        loginResp.message?.contains("验证码") == true -> "验证码错误"
                        else -> loginResp.message ?: "绑定登录失败"
                    }
                }
            } catch (e: HttpException) {
                val errorBody = e.response()?.errorBody()?.string()
                val errorMessage = try {
                    errorBody?.let {
                        org.json.JSONObject(it).optString("message", "").takeIf { msg -> msg.isNotEmpty() }
                    }
                } catch (ex: Exception) { null }

                // HTTP 500 or a message about 验证码 gives the wrong-code text; otherwise the parsed
                // message or a generic binding-failed text is shown.
                _errorMessage.value = when {
                    e.code() == 500 || errorMessage?.contains("验证码") == true -> "验证码错误"
                    errorMessage?.isNotBlank() == true -> errorMessage
                    else -> "绑定登录失败，请稍后重试"
                }
                e.printStackTrace()
            } catch (e: Exception) {
                // A 500 anywhere in the exception message is also treated as a wrong code.
                _errorMessage.value = if (e.message?.contains("500") == true) "验证码错误" else "绑定登录失败：${e.message}"
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 取消手机号绑定
     */
    fun cancelPhoneBinding() {
        // After this, hasThirdPartyBinding returns false and getBindingPlatformName falls through
        // to its empty default.
        wechatLoginCode = null
        douyinLoginCode = null
        _needPhoneBinding.value = false
    }

    /**
     * 是否正在等待绑定手机号（有授权码缓存）
     */
    fun hasThirdPartyBinding(): Boolean = wechatLoginCode?.isNotEmpty() == true || douyinLoginCode?.isNotEmpty() == true

    /**
     * 获取当前缓存的第三方平台名称
     */
    fun getBindingPlatformName(): String {
        // WeChat is checked first; since the success handlers keep only one code at a time, the
        // order matters only if both were ever set.
        return when {
            wechatLoginCode?.isNotEmpty() == true -> "微信"
            douyinLoginCode?.isNotEmpty() == true -> "抖音"
            else -> ""
        }
    }

    /**
     * Clears the stored token, the session and the current account, then asks LoginCoordinator to
     * dismiss and show login again; isLoggedIn turns false only after those calls return.
     */
    fun logout() {
        viewModelScope.launch {
            tokenManager.clear()
            UserSession.logout()
            // ✅ 同步清除多账号管理器中的当前账号
            AccountManager.logoutCurrentAccount()
            // ✅ 关闭登录弹窗并重新显示
            LoginCoordinator.dismiss()
            LoginCoordinator.login()
            _isLoggedIn.value = false
        }
    }

    /**
     * Lets the UI drop a message once it has shown it.
     */
    fun clearError() {
        _errorMessage.value = null
    }

    // ==================== 微信登录 ====================

    /**
     * 发起微信登录授权
     */
    fun startWeChatLogin() {
        // 防重复点击
        if (_isLoading.value || _isWeChatAuthorizing.value) {
            // Rejects taps while any request is loading or a WeChat authorization is already
            // marked as running.
            println("⚠️ [LoginViewModel] 正在处理中，忽略重复点击")
            return
        }

        // 检查微信是否安装
        if (!isWeChatInstalled()) {
            // Returns before the clear below, so this message stays visible.
            _errorMessage.value = "请先安装微信"
            return
        }

        // 清除错误信息
        _errorMessage.value = null

        // 发起微信授权
        WeChatLoginManager.sendAuthRequest()
    }

    /**
     * 微信授权成功后，调用我们的登录API
     */
    internal fun handleWeChatAuthSuccess(code: String) {
        // Entered with the authorization code; clearing the authorising flag and raising loading
        // together keeps the start buttons blocked during the exchange.
        viewModelScope.launch {
            _isLoading.value = true
            _isWeChatAuthorizing.value = false

            try {
                println("📡 [LoginViewModel] 调用微信登录API: code=$code")

                // 调用我们的微信登录API
                val response = apiService.wechatLogin(code)
                println("📊 [LoginViewModel] 微信登录响应: code=${response.code}, success=${response.isSuccess}")

                // Three outcomes: needBind == 1 stores the code and opens the binding dialog, a
                // present userInfo completes the login, and anything else shows an error.
                if (response.isSuccess && response.data != null) {
                    val loginData = response.data!!

                    // 检查是否需要绑定手机号
                    if (loginData.needBind == 1) {
                        // 需要绑定手机号，保存授权码，显示绑定弹窗
                        println("⚠️ [LoginViewModel] 微信账号需要绑定手机号，保存授权码准备绑定")
                        // Clearing the Douyin code keeps only one pending platform, which
                        // loginWithPhoneBinding and getBindingPlatformName rely on.
                        wechatLoginCode = code
                        douyinLoginCode = null
                        _needPhoneBinding.value = true
                        _isLoading.value = false // 隐藏全局loading，显示绑定弹窗
                        WeChatLoginManager.resetState()
                        // return@launch still runs the finally block, so loading is set false and
                        // resetState runs a second time; the stored code and the dialog flag stay
                        // set.
                        return@launch // 提前返回，等待用户输入手机号+验证码
                    }

                    // 已绑定，直接登录成功
                    val userInfo = loginData.userInfo
                    if (userInfo != null) {
                        println("✅ [LoginViewModel] 微信登录成功")
                        // Suspends until the session is stored and isLoggedIn is true, and finally
                        // then clears loading.
                        handleThirdPartyLoginSuccess(userInfo)
                    } else {
                        _errorMessage.value = "微信登录失败：数据异常"
                    }
                } else {
                    // 登录失败
                    _errorMessage.value = response.message ?: "微信登录失败"
                }
            } catch (e: Exception) {
                println("❌ [LoginViewModel] 微信登录异常: ${e.message}")
                _errorMessage.value = "微信登录失败：${e.message}"
                e.printStackTrace()
            } finally {
                _isLoading.value = false
                // Runs after every outcome, so the manager's auth state is reset whether the
                // exchange succeeded, failed or threw.
                WeChatLoginManager.resetState()
            }
        }
    }

    // ==================== 抖音登录 ====================

    /**
     * 发起抖音登录授权
     */
    fun startDouyinLogin() {
        // 防重复点击
        if (_isLoading.value || _isDouyinAuthorizing.value) {
            // Rejects taps while loading or while a Douyin authorization is marked as running.
            println("⚠️ [LoginViewModel] 正在处理中，忽略重复点击")
            return
        }

        // 检查抖音是否安装
        if (!isDouyinInstalled()) {
            _errorMessage.value = "请先安装抖音"
            return
        }

        // 获取当前Activity
        val activity = currentActivity
        // Douyin authorization needs an Activity, so setCurrentActivity must have supplied one;
        // without it nothing is sent.
        if (activity == null) {
            _errorMessage.value = "无法发起抖音授权"
            return
        }

        // 清除错误信息
        _errorMessage.value = null

        // 发起抖音授权
        DouyinLoginManager.sendAuthRequest(activity)
    }

    /**
     * 抖音授权成功后，调用我们的登录API
     */
    internal fun handleDouyinAuthSuccess(code: String) {
        // Mirrors handleWeChatAuthSuccess step for step, with Douyin's API, code field and
        // manager.
        viewModelScope.launch {
            _isLoading.value = true
            _isDouyinAuthorizing.value = false

            try {
                println("📡 [LoginViewModel] 调用抖音登录API: code=$code")

                // 调用我们的抖音登录API
                val response = apiService.douyinLogin(code)
                println("📊 [LoginViewModel] 抖音登录响应: code=${response.code}, success=${response.isSuccess}")

                if (response.isSuccess && response.data != null) {
                    val loginData = response.data!!

                    // 检查是否需要绑定手机号
                    if (loginData.needBind == 1) {
                        // 需要绑定手机号，保存授权码，显示绑定弹窗
                        println("⚠️ [LoginViewModel] 抖音账号需要绑定手机号，保存授权码准备绑定")
                        // Stores the Douyin code and clears the WeChat code, keeping one pending
                        // platform.
                        douyinLoginCode = code
                        wechatLoginCode = null
                        _needPhoneBinding.value = true
                        _isLoading.value = false // 隐藏全局loading，显示绑定弹窗
                        DouyinLoginManager.resetState()
                        // As in the WeChat handler, finally still runs after this return, clearing
                        // loading and resetting the manager again.
                        return@launch // 提前返回，等待用户输入手机号+验证码
                    }

                    // 已绑定，直接登录成功
                    val userInfo = loginData.userInfo
                    if (userInfo != null) {
                        println("✅ [LoginViewModel] 抖音登录成功")
                        handleThirdPartyLoginSuccess(userInfo)
                    } else {
                        _errorMessage.value = "抖音登录失败：数据异常"
                    }
                } else {
                    // 登录失败
                    _errorMessage.value = response.message ?: "抖音登录失败"
                }
            } catch (e: Exception) {
                println("❌ [LoginViewModel] 抖音登录异常: ${e.message}")
                _errorMessage.value = "抖音登录失败：${e.message}"
                e.printStackTrace()
            } finally {
                _isLoading.value = false
                // Resets Douyin's auth state after every outcome.
                DouyinLoginManager.resetState()
            }
        }
    }

    /**
     * 处理第三方登录成功
     */
    private suspend fun handleThirdPartyLoginSuccess(userInfo: com.dalrorel.ty.data.api.ThirdPartyUserInfo) {
        // Runs inside the caller's coroutine, so the caller's try and finally cover it; any
        // exception from saving the token propagates to the caller's catch.
        println("✅ [LoginViewModel] 第三方登录成功，保存用户信息")
        println("   - uid: ${userInfo.uid}")
        println("   - uname: ${userInfo.uname}")

        // 保存Token
        tokenManager.saveToken(userInfo.token)
        // Saved first, so the token is kept even if the profile request below fails.
        tokenManager.saveUserId(userInfo.uid.toString())

        // 获取完整用户信息
        try {
            val response = apiService.getMyUserInfo()
            if (response.isSuccess && response.data != null) {
                // The full profile replaces the third-party basics in both the session and the
                // account list.
                val fullUserInfo = response.data!!
                UserSession.update(userInfo.token, fullUserInfo)
                AccountManager.addOrUpdateAccount(fullUserInfo, userInfo.token)
                println("✅ [LoginViewModel] 完整用户信息获取成功")
            } else {
                // 使用第三方登录返回的基本信息
                val basicUserInfo = com.dalrorel.ty.data.api.UserInfo(
                    uid = userInfo.uid,
                    username = userInfo.uname,
                    avatar = userInfo.avatar,
                    mobile = userInfo.mobile,
                    balance = 0
                )
                // Unlike the phone-login fallback, this basic info sets no sex field; balance is
                // 0.
                UserSession.update(userInfo.token, basicUserInfo)
                AccountManager.addOrUpdateAccount(basicUserInfo, userInfo.token)
            }
        } catch (e: Exception) {
            println("⚠️ [LoginViewModel] 获取完整用户信息失败: ${e.message}")
            // 使用第三方登录返回的基本信息
            val basicUserInfo = com.dalrorel.ty.data.api.UserInfo(
                uid = userInfo.uid,
                username = userInfo.uname,
                avatar = userInfo.avatar,
                mobile = userInfo.mobile,
                balance = 0
            )
            // Same basics as the unsuccessful-response branch, so both failure kinds give the same
            // session.
            UserSession.update(userInfo.token, basicUserInfo)
            AccountManager.addOrUpdateAccount(basicUserInfo, userInfo.token)
        }

        // Set after the session is updated on every path, so login completes even without a full
        // profile.
        _isLoggedIn.value = true
    }
}
