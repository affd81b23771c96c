/*
 * Renders one row of an account list and decides what tapping it does. Given a list index, it
 * reads that account, works out whether it is expired, current or being switched to, builds a
 * remembered click handler and hands all of this to AccountRow. It reads currentAccountId and
 * writes switchingAccountId, a holder shared with its caller, so the row can show progress while a
 * switch runs. A tap on an expired account clears it and starts login. A tap on the current
 * account only closes the dialog. A tap on any other account switches to it in the given coroutine
 * scope.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.AccountInfo
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountItemContent(
    private val items: List<AccountInfo>,
    private val onLogout: () -> Unit,
    private val onDismiss:()->Unit,
    private val scope: CoroutineScope,
    private val onAccountSwitched:() -> Unit,
    private val currentAccountId: State<Long?>,
    private val switchingAccountId: MutableState<Long?>,
) {

    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val item = items[p2]
        val expired = item.isExpired()
        // When no current id has been set, the session's user id is used instead, so a row can
        // still be marked current.
        val isCurrent = item.id == (currentAccountId.value ?: UserSession.currentUserId)
        // Only one id is held, so at most one row shows as switching at a time.
        val isSwitching = switchingAccountId.value == item.id
        // The handler is rebuilt only when one of these keys changes.
        val onClick: () -> Unit = remember(expired, onLogout, onDismiss, isCurrent, item, scope, onAccountSwitched) {
            {
                // Expired is checked first, so an expired current account takes the login path
                // rather than just closing the dialog.
                when {
                    // 1. 过期
                    expired -> {
                        // ① 同步清账号

                        AccountManager.logoutCurrentAccount()

                        // ② 清 UI 状态
                        onLogout()

                        // ③ 关闭弹窗
                        onDismiss()

                        // ④ 启动登录（交给协调器）
                        LoginCoordinator.login()
                    }
                    // 正常流程
                    // 2. 当前账号
                    isCurrent -> {
                        onDismiss()
                    }

                    // 3.切换账号
                    else -> {
                        // Set before launching so the row shows progress while the switch is still
                        // pending.
                        switchingAccountId.value = item.id
                        scope.launch{
                            // Any exception becomes a failed Result, so the progress state below
                            // is cleared on success and on failure alike.
                            val result = runCatching {
                                AccountManager.switchAccount(item.id)
                            }
                            switchingAccountId.value = null

                            if (result.isSuccess){
                                NotificationManager.showSuccess(
                                    title = "切换成功",
                                    message = "已切换到账号 ${item.username}"
                                )
                                // The caller is told of the switch before the dialog closes.
                                onAccountSwitched()
                                onDismiss()
                            }else{
                                NotificationManager.showError(
                                    title = "切换失败",
                                    message = result.exceptionOrNull()?.message?:"请稍后重试"
                                )
                            }
                        }
                    }
                }
            }
        }
        AccountRow(
            item = item,
            isCurrent = isCurrent,
            isExpired = expired,
            isSwitching = isSwitching,
            onClick =  onClick,
        )
    }
}
