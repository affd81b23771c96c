/*
 * Turns each Douyin authorization state from DouyinLoginManager into updates of LoginViewModel's
 * authorizing flag and error message. Authorizing and Success are acted on only in the LOGIN
 * scene. Idle, Failed, Canceled and Denied clear the flag whatever the scene. The three failure
 * states also record a message and then call DouyinLoginManager.resetState().
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.DouyinLoginManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * 抖音授权状态收集器
 */
internal class DouyinAuthStateCollector(
    private val viewModel: LoginViewModel
) : FlowCollector<DouyinLoginManager.AuthState> {

    override suspend fun emit(value: DouyinLoginManager.AuthState) {
        when (val state = value) {
            is DouyinLoginManager.AuthState.Idle -> {
                viewModel._isDouyinAuthorizing.value = false
            }
            is DouyinLoginManager.AuthState.Authorizing -> {
                // In any other scene the flag is left untouched, so a bind flow does not mark
                // login as in progress.
                if (state.scene == DouyinLoginManager.AuthScene.LOGIN) {
                    viewModel._isDouyinAuthorizing.value = true
                }
            }
            is DouyinLoginManager.AuthState.Success -> {
                // A successful code is forwarded only for login. A bind-scene success is logged
                // and ignored, and the authorizing flag is left as it is.
                if (state.scene == DouyinLoginManager.AuthScene.LOGIN) {
                    println("✅ [LoginViewModel] 抖音授权成功（登录场景）: ${state.code}")
                    // The flag is not cleared in this branch, so ending the authorizing state is
                    // up to handleDouyinAuthSuccess or a later emitted state.
                    viewModel.handleDouyinAuthSuccess(state.code)
                } else {
                    println("🔄 [LoginViewModel] 抖音授权成功（绑定场景），跳过处理")
                }
            }
            is DouyinLoginManager.AuthState.Failed -> {
                viewModel._isDouyinAuthorizing.value = false
                viewModel._errorMessage.value = state.message
                // The manager is reset only after the flag and message are written, so the failure
                // is already visible in the view model.
                DouyinLoginManager.resetState()
            }
            is DouyinLoginManager.AuthState.Canceled -> {
                viewModel._isDouyinAuthorizing.value = false
                viewModel._errorMessage.value = "抖音授权已取消"
                DouyinLoginManager.resetState()
            }
            is DouyinLoginManager.AuthState.Denied -> {
                viewModel._isDouyinAuthorizing.value = false
                viewModel._errorMessage.value = "抖音授权被拒绝"
                DouyinLoginManager.resetState()
            }
        }
    }
}
