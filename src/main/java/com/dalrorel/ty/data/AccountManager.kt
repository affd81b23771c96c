/*
 * Keeps up to six saved logins, each with its token, and the id of the active one. Both are held
 * in StateFlows and saved to SharedPreferences, the list as JSON and the id as a long. init must
 * run first, because until it sets prefs nothing is restored and persist writes nothing. Adding or
 * switching moves the account to the front with a fresh timestamp, so the list stays newest-first.
 * switchAccount also hands the token to the token manager, the user session and push registration,
 * while removing or clearing unregisters push only for accounts other than the current one.
 */
package com.dalrorel.ty.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.push.PushTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import com.dalrorel.ty.DalrorelApplication

object AccountManager {
    private const val PREF_NAME = "account_manager"
    private const val KEY_ACCOUNTS = "saved_accounts"
    private const val KEY_CURRENT = "current_account_id"
    /**
     * The cap is enforced only in addOrUpdateAccount, by dropping the last entry; switchAccount
     * reorders without growing the list.
     */
    private const val MAX_ACCOUNTS = 6
    private const val LOG_TAG = "ACCOUNT_SWITCH"

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _accounts = MutableStateFlow<List<AccountInfo>>(emptyList())
    val accounts: StateFlow<List<AccountInfo>> = _accounts

    private val _currentAccountId = MutableStateFlow<Long?>(null)
    val currentAccountId: StateFlow<Long?> = _currentAccountId

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        loadAccounts()
    }

    private fun loadAccounts() {
        val json = prefs?.getString(KEY_ACCOUNTS, null)
        if (!json.isNullOrEmpty()) {
            val type = object : TypeToken<List<AccountInfo>>() {}.type
            // Unparsable JSON yields null here, so the list keeps its current value instead of
            // init throwing.
            runCatching { gson.fromJson<List<AccountInfo>?>(json, type) }
                .getOrNull()?.let { _accounts.value = it }
        }
        // Zero marks "no current account". It also results when prefs is null or the key is
        // missing, and any non-positive id becomes null.
        val current = prefs?.getLong(KEY_CURRENT, 0L) ?: 0L
        _currentAccountId.value = if (current > 0L) current else null
    }

    private fun persist() {
        val accountsJson = runCatching { gson.toJson(_accounts.value) }.getOrNull()
        prefs?.edit()?.apply {
            if (accountsJson != null) putString(KEY_ACCOUNTS, accountsJson) else remove(KEY_ACCOUNTS)
            // A null current id removes the key, so the next loadAccounts reads the 0 default and
            // restores null.
            _currentAccountId.value?.let { putLong(KEY_CURRENT, it) } ?: remove(KEY_CURRENT)
            apply()
        }
    }

    /**
     * 添加或更新账号
     */
    fun addOrUpdateAccount(userInfo: UserInfo, token: String) {
        val accountInfo = AccountInfo(
            id = userInfo.uid,
            token = token,
            username = userInfo.username,
            avatar = userInfo.avatar,
            tyid = userInfo.tyid,
            mobile = userInfo.mobile,
            timestamp = System.currentTimeMillis()
        )

        val currentList = _accounts.value.toMutableList()
        // Dropping any entry with the same uid keeps ids unique. With six saved accounts,
        // re-adding an existing one keeps six, while a new uid makes seven and the last one is
        // removed.
        currentList.removeAll { it.id == accountInfo.id }
        currentList.add(0, accountInfo)
        if (currentList.size > MAX_ACCOUNTS) {
            currentList.removeAt(currentList.lastIndex)
        }

        _accounts.value = currentList
        _currentAccountId.value = accountInfo.id
        persist()
    }

    /**
     * 切换账号（需要重新设置token到TokenManager）
     */
    suspend fun switchAccount(accountId: Long) {
        val previousAccountId = _currentAccountId.value
        val accountsBeforeSwitch = _accounts.value.map { it.id }
        Log.d(
            LOG_TAG,
            "switchAccount start targetUid=$accountId currentAccountId=$previousAccountId accounts=$accountsBeforeSwitch"
        )
        // Both checks throw IllegalStateException before anything is written, so a failed switch
        // leaves the token, session and list untouched.
        val account = _accounts.value.find { it.id == accountId } ?: error("账号不存在")
        if (account.isExpired()) {
            error("Token已过期，请重新登录该账号")
        }

        // Store token and user id on the IO dispatcher
        withContext(Dispatchers.IO) {
            DalrorelApplication.tokenManager.saveToken(account.token)
            DalrorelApplication.tokenManager.saveUserId(account.id.toString())
        }
        UserSession.update(
            account.token,
            UserInfo(
                uid = account.id,
                username = account.username,
                avatar = account.avatar,
                mobile = account.mobile,
                tyid = account.tyid
            )
        )
        PushTokenManager.onLogin()
        // The list is rebuilt from the live value after the IO suspension, and the target moves to
        // the front with a new timestamp.
        val currentList = _accounts.value.toMutableList()
        currentList.removeAll { it.id == accountId }
        currentList.add(0, account.copy(timestamp = System.currentTimeMillis()))
        _accounts.value = currentList
        _currentAccountId.value = accountId
        persist()
        Log.d(
            LOG_TAG,
            "switchAccount done targetUid=$accountId currentAccountId=${_currentAccountId.value} sessionUid=${UserSession.currentUserId}"
        )
    }

    /**
     * 移除账号
     */
    fun removeAccount(accountId: Long) {
        // The active account's push registration is left alone; only a non-current account is
        // unregistered, and an unknown id skips this step.
        if (_currentAccountId.value != accountId) {
            _accounts.value.firstOrNull { it.id == accountId }?.let { account ->
                PushTokenManager.unregisterAccount(account.id, account.token)
            }
        }

        val currentList = _accounts.value.toMutableList()
        currentList.removeAll { it.id == accountId }
        _accounts.value = currentList

        // Removing the active account only clears the id here; the token manager and session are
        // not touched.
        if (_currentAccountId.value == accountId) {
            _currentAccountId.value = null
        }
        persist()
    }

    fun clearAllAccounts() {
        val currentAccountId = _currentAccountId.value
        PushTokenManager.unregisterAccounts(
            _accounts.value
                .filterNot { currentAccountId != null && it.id == currentAccountId }
                .map { it.id to it.token }
        )
        _accounts.value = emptyList()
        _currentAccountId.value = null
        persist()
    }

    fun logoutCurrentAccount() {
        Log.d(
            LOG_TAG,
            "logoutCurrentAccount currentAccountId=${_currentAccountId.value} sessionUid=${UserSession.currentUserId}"
        )
        // The saved entry and its token stay in the list, so the account can be switched back to.
        // persist is skipped when there was no current id.
        if (_currentAccountId.value != null) {
            _currentAccountId.value = null
            persist()
        }
    }
}
