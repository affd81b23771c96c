/*
 * Holds the login sheet's visibility as Compose state, plus at most one deferred action.
 * requireLogin runs the action at once when the user is logged in; otherwise it stores the action
 * and shows the sheet. onLoginSuccess then runs and clears the stored action, while dismiss drops
 * it without running it. A second requireLogin before login replaces the earlier stored action.
 */
package com.dalrorel.ty.data

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private const val TAG = "LoginCoordinator"

/**
 * 登录协调器
 *
 * 用于管理登录弹窗的显示和登录成功后的回调
 */
object LoginCoordinator {

    /** 是否显示登录弹窗 - 使用 Compose 的 mutableStateOf 以便观察者收到通知 */
    var showLoginSheet by mutableStateOf(false)
        private set

    /** 待执行的操作（登录成功后执行） */
    private var pendingAction: (() -> Unit)? = null

    /**
     * 触发登录流程
     * 适用于直接触发登录弹窗的场景
     */
    fun login() {
        Log.d(TAG, "🔐 触发登录弹窗")
        showLoginSheet = true
    }

    /**
     * 关闭登录弹窗
     */
    fun dismiss() {
        Log.d(TAG, "🔐 关闭登录弹窗")
        showLoginSheet = false
        pendingAction = null
    }

    /**
     * 登录成功回调
     * 自动执行待处理的操作
     */
    fun onLoginSuccess() {
        Log.d(TAG, "🔐 登录成功")
        // The action runs before the sheet is hidden and the pending action is cleared, so an
        // action that throws leaves both in place.
        pendingAction?.invoke()
        pendingAction = null
        showLoginSheet = false
    }

    /**
     * 登录守卫函数
     *
     * 如果用户已登录，直接执行 action
     * 如果未登录，弹出登录界面并保存 action，登录成功后自动执行
     *
     * @param action 需要登录才能执行的操作
     * @return 是否已执行（true 为已执行，false 为弹出登录等待）
     */
    fun requireLogin(action: () -> Unit): Boolean {
        return when {
            UserSession.isLoggedIn() -> {
                Log.d(TAG, "✅ 用户已登录，执行操作")
                action()
                true
            }
            else -> {
                Log.d(TAG, "🔐 用户未登录，显示登录弹窗")
                pendingAction = action
                showLoginSheet = true
                false
            }
        }
    }

    /**
     * 仅检查登录状态（不保存 action）
     * 适用于只需要判断是否登录的场景
     */
    fun requireLoginOnly(): Boolean {
        return if (UserSession.isLoggedIn()) {
            Log.d(TAG, "✅ 用户已登录")
            true
        } else {
            Log.d(TAG, "🔐 用户未登录，显示登录弹窗")
            // Unlike requireLogin, nothing is stored here, so onLoginSuccess has no action to run
            // for this caller.
            showLoginSheet = true
            false
        }
    }
}
