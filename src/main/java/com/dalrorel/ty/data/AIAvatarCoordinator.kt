/*
 * Holds the state of the nickname and avatar setup sheet in Compose mutable state, so composables
 * that read it recompose when it changes. Callers open the sheet directly with showUsernameInput,
 * or defer it with requestAfterLogin. consumePendingIfNeeded and maybeShowAfterLogin turn that
 * pending flag into an open sheet only while LoginCoordinator's login sheet is hidden. complete
 * closes the sheet and resets the config to the nickname default. Avatar changes are signalled by
 * counters that each notify call bumps, plus a one-shot URL.
 */
package com.dalrorel.ty.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.dalrorel.ty.data.api.UserInfo

object AIAvatarCoordinator {
    private var showSheetState = mutableStateOf(false)
    private var pendingAfterLoginState = mutableStateOf(false)
    private var configState = mutableStateOf(AIAvatarEntryConfig.nickname())
    private var lastAvatarUrlState: MutableState<String?> = mutableStateOf(null)
    /**
     * A counter rather than a flag, so each notify call changes the value, even when the same URL
     * arrives twice.
     */
    private var avatarUpdateTokenState: MutableState<Int> = mutableStateOf(0)
    private var avatarGeneratedTokenState: MutableState<Int> = mutableStateOf(0)

    val showSheet: Boolean
        get() = showSheetState.value

    val pendingAfterLogin: Boolean
        get() = pendingAfterLoginState.value

    val config: AIAvatarEntryConfig
        get() = configState.value

    val lastAvatarUrl: String?
        get() = lastAvatarUrlState.value

    val avatarUpdateToken: Int
        get() = avatarUpdateTokenState.value

    val avatarGeneratedToken: Int
        get() = avatarGeneratedTokenState.value

    fun showUsernameInput(config: AIAvatarEntryConfig) {
        configState.value = config
        showSheetState.value = true
    }

    fun requestAfterLogin() {
        pendingAfterLoginState.value = true
    }

    /**
     * The pending request survives while the login sheet is up and is cleared only when the sheet
     * actually opens.
     */
    fun consumePendingIfNeeded() {
        if (!pendingAfterLoginState.value) return
        if (LoginCoordinator.showLoginSheet) return
        pendingAfterLoginState.value = false
        showUsernameInput(AIAvatarEntryConfig.nickname())
    }

    /**
     * An open sheet or login sheet blocks all of this; otherwise a pending request wins over the
     * profile check.
     */
    fun maybeShowAfterLogin(userInfo: UserInfo?) {
        if (showSheetState.value || LoginCoordinator.showLoginSheet) return
        if (pendingAfterLoginState.value) {
            pendingAfterLoginState.value = false
            showUsernameInput(AIAvatarEntryConfig.nickname())
            return
        }
        if (shouldShowProfileSetup(userInfo)) {
            showUsernameInput(AIAvatarEntryConfig.nickname())
        }
    }

    fun hide() {
        showSheetState.value = false
    }

    fun complete() {
        showSheetState.value = false
        pendingAfterLoginState.value = false
        configState.value = AIAvatarEntryConfig.nickname()
    }

    fun notifyAvatarUpdated(url: String) {
        lastAvatarUrlState.value = url
        avatarUpdateTokenState.value++
    }

    fun notifyAvatarGenerated() {
        avatarGeneratedTokenState.value++
    }

    /**
     * Read-and-clear: a second call returns null until the next notifyAvatarUpdated, while the
     * token keeps its count.
     */
    fun consumeAvatarUpdated(): String? {
        val value = lastAvatarUrlState.value
        lastAvatarUrlState.value = null
        return value
    }

    /**
     * For example, uid 42 with avatar ".../nopic.png" returns true, and a null userInfo maps to
     * uid 0 and returns false. A generated or custom avatar marks the user completed, so later
     * calls stop at the store check.
     */
    fun shouldShowProfileSetup(userInfo: UserInfo?): Boolean {
        val userId = userInfo?.uid ?: 0L
        if (userId <= 0L) return false
        if (UserProfileCompletionStore.hasCompleted(userId)) return false
        if (AIAvatarLocalStore.hasGenerated(userId)) {
            UserProfileCompletionStore.markCompleted(userId)
            return false
        }
        val avatar = userInfo?.avatar.orEmpty()
        // Plain substring match, so any URL containing either marker counts as the default avatar.
        val isDefaultAvatar = avatar.contains("default/avatar") || avatar.contains("nopic")
        if (!isDefaultAvatar && avatar.isNotBlank()) {
            UserProfileCompletionStore.markCompleted(userId)
            return false
        }
        return true
    }
}
