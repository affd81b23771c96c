/*
 * Maps WeChatLoginManager authorization states onto LoginViewModel's WeChat authorizing flag and
 * error message. Only LOGIN-scene Authorizing and Success states have an effect. Idle and the
 * three failure states clear the flag in every scene. Failed, Canceled and Denied also set a
 * message and then return the manager to its start via resetState().
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.WeChatLoginManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * 微信授权状态收集器
 */
internal class WeChatAuthStateCollector(
    private val viewModel: LoginViewModel
) : FlowCollector<WeChatLoginManager.AuthState> {

    override suspend fun emit(value: WeChatLoginManager.AuthState) {
        when (val state = value) {
            is WeChatLoginManager.AuthState.Idle -> {
                viewModel._isWeChatAuthorizing.value = false
            }
            is WeChatLoginManager.AuthState.Authorizing -> {
                // An Authorizing state from a non-login scene, such as binding, leaves the login
                // flag unchanged.
                if (state.scene == WeChatLoginManager.AuthScene.LOGIN) {
                    viewModel._isWeChatAuthorizing.value = true
                }
            }
            is WeChatLoginManager.AuthState.Success -> {
                // Only a login-scene code goes on to handleWeChatAuthSuccess. Other scenes are
                // logged and dropped here.
                if (state.scene == WeChatLoginManager.AuthScene.LOGIN) {
                    println("✅ [LoginViewModel] 微信授权成功（登录场景）: ${state.code}")
                    // The authorizing flag stays as it is here. Turning it off depends on the view
                    // model or on a later state.
                    viewModel.handleWeChatAuthSuccess(state.code)
                } else {
                    println("🔄 [LoginViewModel] 微信授权成功（绑定场景），跳过处理")
                }
            }
            is WeChatLoginManager.AuthState.Failed -> {
                viewModel._isWeChatAuthorizing.value = false
                viewModel._errorMessage.value = state.message
                // resetState runs last, after the error text is stored, so the view model keeps
                // the message whatever the manager emits next.
                WeChatLoginManager.resetState()
            }
            is WeChatLoginManager.AuthState.Canceled -> {
                viewModel._isWeChatAuthorizing.value = false
                viewModel._errorMessage.value = "微信授权已取消"
                WeChatLoginManager.resetState()
            }
            is WeChatLoginManager.AuthState.Denied -> {
                viewModel._isWeChatAuthorizing.value = false
                viewModel._errorMessage.value = "微信授权被拒绝"
                WeChatLoginManager.resetState()
            }
        }
    }
}
