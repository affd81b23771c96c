/*
 * Runs the login sheet as a small state machine over LoginStep, held in local state. The view
 * model owns loading, errors, the resend countdown and the third-party authorizing flags. Every
 * login choice goes through request, which either runs it or parks it in pendingAction until the
 * agreement dialog is accepted. Two effects keyed on view-model flags react to results: logged-in
 * dismisses the sheet and fires the callback, and a needed phone binding moves the step to
 * PHONE_BINDING. A disposable effect gives the view model the current Activity and clears only
 * that reference when the sheet leaves.
 */
package com.dalrorel.ty.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.findActivity
import com.dalrorel.ty.viewmodel.LoginViewModel

/**
 * Records which login method to resume: phone, WeChat or Douyin.
 */
private enum class PendingLoginAction {
    PHONE,
    WECHAT,
    DOUYIN,
}

/**
 * 登录弹窗：LoginCoordinator.showLoginSheet 为 true 时显示。
 * 步骤：INTRO（选择登录方式）→ PHONE（手机号）→ CODE（验证码）；第三方登录需要绑定时进入 PHONE_BINDING。
 */
@Composable
fun LoginBottomSheet(
    onNavigateTo: (String) -> Unit,
    loginViewModel: LoginViewModel,
    onLoginSuccess: () -> Unit = {}
) {
    // This returns before any remember. While the sheet is hidden its step, phone, code and
    // agreement leave composition, so each opening starts at INTRO with the agreement unchecked.
    if (!LoginCoordinator.showLoginSheet) return

    val context = LocalContext.current
    // Kept as State objects rather than delegates because the effect helpers below read them
    // through State.
    val isLoggedIn = loginViewModel.isLoggedIn.collectAsState()
    val needPhoneBinding = loginViewModel.needPhoneBinding.collectAsState()
    val isLoading by loginViewModel.isLoading.collectAsState()
    val errorMessage by loginViewModel.errorMessage.collectAsState()
    val countdown by loginViewModel.countdown.collectAsState()
    val isWeChatAuthorizing by loginViewModel.isWeChatAuthorizing.collectAsState()
    val isDouyinAuthorizing by loginViewModel.isDouyinAuthorizing.collectAsState()
    // The step and the code are MutableState so the top-level helpers can write them. The phone
    // number and the agreement are delegated and written only here.
    val currentStep = remember { mutableStateOf(LoginStep.INTRO) }
    val code = remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // Non-null means the agreement dialog is open and this action waits for it.
    var pendingAction by remember { mutableStateOf<PendingLoginAction?>(null) }

    // Keyed on the view model, so a different view model gets the Activity and the previous one's
    // reference is cleared.
    DisposableEffect(loginViewModel) {
        loginViewModel.setCurrentActivity(context.findActivity())
        loginBottomSheetDisposable(loginViewModel)
    }
    // Restarts whenever the flag changes but acts only on true. If the user is already logged in
    // when the sheet opens, it dismisses at once.
    LaunchedEffect(isLoggedIn.value) { loginBottomSheetLoginSuccess(isLoggedIn, onLoginSuccess) }
    // Like the login effect, it reacts only to the flag turning true, and only on a change of
    // value.
    LaunchedEffect(needPhoneBinding.value) { loginBottomSheetPhoneBinding(needPhoneBinding, currentStep) }

    // PHONE only changes the local step. The two third-party choices hand control to the view
    // model, and their outcome comes back through the keyed effects above.
    fun run(action: PendingLoginAction) {
        when (action) {
            PendingLoginAction.PHONE -> loginBottomSheetSetStep(currentStep, LoginStep.PHONE)
            PendingLoginAction.WECHAT -> loginViewModel.startWeChatLogin()
            PendingLoginAction.DOUYIN -> loginViewModel.startDouyinLogin()
        }
    }
    // The agreement must be accepted first; the chosen method resumes once it is.
    fun request(action: PendingLoginAction) = if (agreed) run(action) else pendingAction = action
    // Sends the trimmed phone number. The caller's next step goes in as onSent, so it happens only
    // when the view model invokes that callback, not on the tap.
    fun sendCode(onSent: () -> Unit) = loginViewModel.sendVerificationCode(phone.trim(), onSent)

    // Dismissing the sheet during binding cancels the binding on the view model first; every other
    // step simply hides the sheet.
    ModalBottomSheet(
        onDismissRequest = {
            if (currentStep.value == LoginStep.PHONE_BINDING) loginViewModel.cancelPhoneBinding()
            LoginCoordinator.dismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.surface
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Shared by PHONE and PHONE_BINDING. Each edit also goes to the view model, so both
            // steps edit the same phone number.
            val phoneField: @Composable () -> Unit = {
                LoginField(phone, "请输入手机号", KeyboardType.Phone) {
                    phone = it
                    loginViewModel.onPhoneInputChanged(it)
                }
            }
            val codeField: @Composable () -> Unit = {
                LoginField(code.value, "请输入验证码", KeyboardType.Number) { loginBottomSheetSetCode(code, it) }
            }
            when (currentStep.value) {
                LoginStep.INTRO -> {
                    LoginTitle("登录特友", "登录后体验完整功能")
                    // All choices are disabled while loading. Each third-party button is also
                    // disabled, and relabelled, while its own authorization runs.
                    PrimaryButton("手机号登录", !isLoading) { request(PendingLoginAction.PHONE) }
                    OutlinedLoginButton(if (isWeChatAuthorizing) "微信授权中..." else "微信登录", !isLoading && !isWeChatAuthorizing) {
                        request(PendingLoginAction.WECHAT)
                    }
                    OutlinedLoginButton(if (isDouyinAuthorizing) "抖音授权中..." else "抖音登录", !isLoading && !isDouyinAuthorizing) {
                        request(PendingLoginAction.DOUYIN)
                    }
                    // Tapping the row and tapping the checkbox both change the agreement, so
                    // either one satisfies request.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { agreed = !agreed }) {
                        Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                        Text("我已阅读并同意《用户协议》和《隐私政策》", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                    }
                }
                LoginStep.PHONE -> {
                    LoginTitle("手机号登录", "未注册的手机号验证后将自动注册")
                    phoneField()
                    // Enabled state depends only on isLoading; the countdown changes the label,
                    // for example 42 gives "42秒后可重新获取".
                    PrimaryButton(if (countdown > 0) "${countdown}秒后可重新获取" else "获取验证码", !isLoading) {
                        sendCode { loginBottomSheetSetStep(currentStep, LoginStep.CODE) }
                    }
                    // Clears the error so INTRO does not show a message from the phone step.
                    BackText {
                        loginViewModel.clearError()
                        loginBottomSheetSetStep(currentStep, LoginStep.INTRO)
                    }
                }
                LoginStep.CODE -> {
                    LoginTitle("输入验证码", "验证码已发送至 $phone")
                    codeField()
                    // The completion callback is empty; success reaches the sheet only through the
                    // isLoggedIn effect.
                    PrimaryButton("登录", !isLoading) { loginViewModel.login(phone.trim(), code.value.trim()) {} }
                    // Resend becomes available only when the countdown reaches zero and nothing is
                    // loading.
                    TextButton(onClick = { sendCode {} }, enabled = countdown == 0 && !isLoading) {
                        Text(if (countdown > 0) "${countdown}秒后重新发送" else "重新发送", color = ThemeColor.fontSecondary)
                    }
                    // Going back clears an entered code (which also restarts the countdown) and
                    // the error before showing PHONE again.
                    BackText {
                        loginBottomSheetResetCode(loginViewModel, code)
                        loginViewModel.clearError()
                        loginBottomSheetSetStep(currentStep, LoginStep.PHONE)
                    }
                }
                LoginStep.PHONE_BINDING -> {
                    // The title names whichever platform the view model reports is being bound.
                    LoginTitle("绑定手机号", "${loginViewModel.getBindingPlatformName()}账号首次登录，请绑定手机号")
                    phoneField()
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) { codeField() }
                        TextButton(onClick = { sendCode {} }, enabled = countdown == 0 && !isLoading) {
                            Text(if (countdown > 0) "${countdown}秒" else "获取验证码", color = ThemeColor.font)
                        }
                    }
                    // The binding login also has an empty callback and completes through the
                    // isLoggedIn effect.
                    PrimaryButton("绑定并登录", !isLoading) {
                        loginViewModel.loginWithPhoneBinding(phone.trim(), code.value.trim()) {}
                    }
                    // Backing out cancels the binding on the view model before the step returns to
                    // INTRO.
                    BackText {
                        loginViewModel.cancelPhoneBinding()
                        loginBottomSheetSetStep(currentStep, LoginStep.INTRO)
                    }
                }
            }
            // The indicator and the error line below sit after the step content, so they show
            // under every step.
            if (isLoading) TyLoadingIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).height(32.dp))
            errorMessage?.let { Text(it, color = Color(0xFFE5484D), fontSize = 13.sp) }
        }
    }

    // Accepting sets agreed, clears the parked action and runs it; cancelling drops it and leaves
    // the agreement unchecked.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            title = { Text("用户协议与隐私政策") },
            text = { Text("登录前请阅读并同意《用户协议》和《隐私政策》") },
            confirmButton = {
                TextButton(onClick = {
                    agreed = true
                    pendingAction = null
                    run(action)
                }) { Text("同意并继续") }
            },
            dismissButton = { TextButton(onClick = { pendingAction = null }) { Text("取消") } }
        )
    }
}

@Composable
private fun LoginTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = ThemeColor.font, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}

/**
 * Single-line field whose state lives with the caller: the phone uses a phone keyboard, the code a
 * number keyboard.
 */
@Composable
private fun LoginField(value: String, placeholder: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        colors = themeFieldColors()
    )
}

/**
 * Full-width 48dp button in the primary theme colours, used for each step's main action.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.bg)
    ) { Text(text) }
}

@Composable
private fun OutlinedLoginButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Text(text, color = ThemeColor.font)
    }
}

@Composable
private fun BackText(onClick: () -> Unit) {
    Text("返回", color = ThemeColor.fontSecondary, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClick))
}

/**
 * Plain reads of the collected flags so the effect helpers can test them.
 */
private fun loginBottomSheetLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun loginBottomSheetNeedPhoneBinding(needPhoneBinding: State<Boolean>): Boolean = needPhoneBinding.value

/**
 * The only writer of the step besides the effects, called from taps and from the binding effect.
 */
private fun loginBottomSheetSetStep(currentStep: MutableState<LoginStep>, step: LoginStep) {
    currentStep.value = step
}

private fun loginBottomSheetCode(code: MutableState<String>): String = code.value

private fun loginBottomSheetSetCode(code: MutableState<String>, value: String) {
    code.value = value
}

/**
 * Returned from the DisposableEffect; dispose runs when the sheet leaves composition or the view
 * model key changes.
 */
private fun loginBottomSheetDisposable(
    loginViewModel: LoginViewModel,
) = object : DisposableEffectResult {
    override fun dispose() {
        // Keeps countdown and lastSentPhoneNumber so returning does not resend early; only the
        // Activity reference is dropped.
        loginViewModel.currentActivity = null // 离开页面时只清除Activity引用，保留countdown和lastSentPhoneNumber
    }
}

/**
 * Runs only once the logged-in state reads true; until then nothing is dismissed and no callback
 * fires.
 */
private fun loginBottomSheetLoginSuccess(
    isLoggedIn: State<Boolean>,
    onLoginSuccess: () -> Unit,
) {
    // Login success callback
    if (loginBottomSheetLoggedIn(isLoggedIn)) {
        // User info is read at the moment of success, so the profile check sees the newly
        // logged-in account.
        val userInfo = UserSession.getUserInfo()
        if (AIAvatarCoordinator.shouldShowProfileSetup(userInfo)) {
            // Profile setup is requested before dismissing so the request is queued first.
            AIAvatarCoordinator.requestAfterLogin()
        }
        // Dismisses and then fires the callback, once for each change of the flag to true.
        LoginCoordinator.dismiss()
        onLoginSuccess()
    }
}

/**
 * Only ever moves forward to PHONE_BINDING; clearing the flag never returns to an earlier step.
 */
private fun loginBottomSheetPhoneBinding(
    needPhoneBinding: State<Boolean>,
    currentStep: MutableState<LoginStep>,
) {
    // 当需要绑定手机号时，切换到绑定手机号界面
    if (loginBottomSheetNeedPhoneBinding(needPhoneBinding)) {
        loginBottomSheetSetStep(currentStep, LoginStep.PHONE_BINDING)
    }
}

private fun loginBottomSheetResetCode(
    loginViewModel: LoginViewModel,
    code: MutableState<String>,
) {
    // Clear an entered code and restart the countdown
    if (loginBottomSheetCode(code).isNotEmpty()) {
        // An empty code skips both steps, so the countdown restarts only when a code was entered.
        loginBottomSheetSetCode(code, "")
        loginViewModel.resetCountdown()
    }
}
