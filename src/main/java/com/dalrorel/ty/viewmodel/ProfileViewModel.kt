/*
 * Backs the profile screen with observable state for the signed-in user's info, their post list,
 * merchant info and a douyin auth status, all loaded from ApiService. loadAllData, refresh and
 * refreshUserInfoOnly fetch user info first, then start refreshDouyinAuth and loadMerchantInfo as
 * separate coroutines that are not awaited. loadAllData and refresh also reload page 1 of posts,
 * and loadMore appends later pages. Every network path checks the response code, message or
 * exception for an expired login. If it finds one, it wipes all state through clearData and either
 * calls onAuthExpired or logs the session out directly.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.MerchantInfo
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.data.model.Post

import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

import retrofit2.HttpException

class ProfileViewModel : ViewModel() {
    /**
     * Number of the last post page merged into _posts; loadMore only advances it after a
     * successful fetch, and page-1 reloads reset it.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Epoch start, so the first tryAutoRefresh call always passes its time check.
     */
    private var lastAutoRefresh = Date(0)
    private var douyinAuthLastChecked = Date(0)
    /**
     * Set while a douyin auth request runs so that overlapping refreshDouyinAuth calls return
     * early instead of sending a second request.
     */
    private var douyinAuthCheckInFlight = false

    private val apiService: ApiService = DalrorelApplication.apiService

    /**
     * When set, this replaces the built-in token and session teardown that handleAuthExpired would
     * otherwise perform after an expired login.
     */
    var onAuthExpired: (() -> Unit)? = null

    private val _userInfo = MutableStateFlow<UserInfo?>(null)
    val userInfo: StateFlow<UserInfo?> = _userInfo.asStateFlow()

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _merchantInfo = MutableStateFlow<MerchantInfo?>(null)
    val merchantInfo: StateFlow<MerchantInfo?> = _merchantInfo.asStateFlow()

    private val _isLoadingMerchant = MutableStateFlow(false)
    val isLoadingMerchant: StateFlow<Boolean> = _isLoadingMerchant.asStateFlow()

    private val _douyinAuthState = MutableStateFlow<DouyinAuthState>(DouyinAuthState.Idle)
    val douyinAuthState: StateFlow<DouyinAuthState> = _douyinAuthState.asStateFlow()

    /**
     * Unless forceRefresh is set, a call that arrives while _isLoading is true is dropped. The
     * finally block clears _isLoading even when an auth-expired check returns early.
     */
    fun loadAllData(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            if (!UserSession.isLoggedIn()) {
                clearData()
                return@launch
            }
            if (_isLoading.value && !forceRefresh) return@launch
            _isLoading.value = true
            try {
                val userInfoResponse = apiService.getMyUserInfo()
                if (handleAuthExpiredResponse(userInfoResponse.code, userInfoResponse.message, "loadAllData:userInfo")) {
                    return@launch
                }
                if (userInfoResponse.isSuccess && userInfoResponse.data != null) {
                    _userInfo.value = userInfoResponse.data
                    UserSession.updateUserInfo(userInfoResponse.data!!)
                    // Runs in its own coroutine, so the auth check may still be in flight when
                    // this load finishes.
                    refreshDouyinAuth(forceRefresh = false)
                }
                page = 1
                // Posts are fetched even when the user-info call failed; a full page (20 items)
                // means more pages may exist, while 13 items sets hasMore to false.
                val myPostsResponse = apiService.getMyPosts("1", "0", page, pageSize)
                if (handleAuthExpiredResponse(myPostsResponse.code, myPostsResponse.message, "loadAllData:posts")) {
                    return@launch
                }
                if (myPostsResponse.isSuccess && myPostsResponse.data != null) {
                    _posts.value = myPostsResponse.data!!
                    _hasMore.value = myPostsResponse.data!!.size >= pageSize
                }
                // Receives a null uid when user info failed, which clears merchant info instead of
                // fetching it.
                loadMerchantInfo(userInfoResponse.data?.uid)
            } catch (e: Exception) {
                if (!handleAuthExpiredException(e, "loadAllData")) {
                    println("❌ [ProfileViewModel] 加载失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Same sequence as loadAllData, but guarded by _isRefreshing, so a pull-to-refresh can run
     * while a load holds _isLoading.
     */
    fun refresh() {
        viewModelScope.launch {
            if (!UserSession.isLoggedIn()) {
                clearData()
                return@launch
            }
            if (_isRefreshing.value) return@launch
            _isRefreshing.value = true
            try {
                val userInfoResponse = apiService.getMyUserInfo()
                if (handleAuthExpiredResponse(userInfoResponse.code, userInfoResponse.message, "refresh:userInfo")) {
                    return@launch
                }
                if (userInfoResponse.isSuccess && userInfoResponse.data != null) {
                    _userInfo.value = userInfoResponse.data
                    UserSession.updateUserInfo(userInfoResponse.data!!)
                    refreshDouyinAuth(forceRefresh = false)
                }
                page = 1
                val myPostsResponse = apiService.getMyPosts("1", "0", page, pageSize)
                if (handleAuthExpiredResponse(myPostsResponse.code, myPostsResponse.message, "refresh:posts")) {
                    return@launch
                }
                if (myPostsResponse.isSuccess && myPostsResponse.data != null) {
                    _posts.value = myPostsResponse.data!!
                    _hasMore.value = myPostsResponse.data!!.size >= pageSize
                }
                loadMerchantInfo(userInfoResponse.data?.uid)
            } catch (e: Exception) {
                if (!handleAuthExpiredException(e, "refresh")) {
                    println("❌ [ProfileViewModel] 刷新失败: ${e.message}")
                }
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Flags are checked and set before launching, so a second call made before the coroutine
     * starts is already blocked.
     */
    fun loadMore(current: Post) {
        if (!UserSession.isLoggedIn()) return
        if (_isLoadingMore.value || !_hasMore.value) return
        val index = _posts.value.indexOfFirst { it.id == current.id }
        // Only fetch the next page once the user is within the last few items
        if (index < _posts.value.size - 4) return
        _isLoadingMore.value = true
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val response = apiService.getMyPosts("1", "0", nextPage, pageSize)
                if (handleAuthExpiredResponse(response.code, response.message, "loadMore")) {
                    return@launch
                }
                if (response.isSuccess && response.data != null) {
                    page = nextPage
                    _posts.value = _posts.value + response.data!!
                    _hasMore.value = response.data!!.size >= pageSize
                } else {
                    // Any unsuccessful or empty response stops further paging until a page-1
                    // reload sets hasMore again.
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                if (!handleAuthExpiredException(e, "loadMore")) {
                    println("❌ [ProfileViewModel] 加载更多失败: ${e.message}")
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Updates user, douyin and merchant state without touching posts or the page counter.
     */
    fun refreshUserInfoOnly() {
        viewModelScope.launch {
            if (!UserSession.isLoggedIn()) {
                clearData()
                return@launch
            }
            try {
                val response = apiService.getMyUserInfo()
                if (handleAuthExpiredResponse(response.code, response.message, "refreshUserInfoOnly")) {
                    return@launch
                }
                if (response.isSuccess && response.data != null) {
                    _userInfo.value = response.data
                    UserSession.updateUserInfo(response.data!!)
                    refreshDouyinAuth(forceRefresh = false)
                }
                loadMerchantInfo(response.data?.uid)
            } catch (e: Exception) {
                if (!handleAuthExpiredException(e, "refreshUserInfoOnly")) {
                    println("❌ [ProfileViewModel] 刷新用户信息失败: ${e.message}")
                }
            }
        }
    }

    /**
     * Edits only the local list; ids of zero or below are ignored.
     */
    fun removePost(postId: Long) {
        if (postId <= 0L) return
        _posts.value = _posts.value.filterNot { it.id == postId }
    }

    /**
     * Also resets the timestamps and the in-flight flag, so the next tryAutoRefresh and douyin
     * check run immediately. Called from every auth-expired path.
     */
    fun clearData() {
        _userInfo.value = null
        _posts.value = emptyList()
        _merchantInfo.value = null
        _isLoading.value = false
        _isRefreshing.value = false
        _isLoadingMore.value = false
        _isLoadingMerchant.value = false
        _hasMore.value = true
        _douyinAuthState.value = DouyinAuthState.Idle
        page = 1
        lastAutoRefresh = Date(0)
        douyinAuthLastChecked = Date(0)
        douyinAuthCheckInFlight = false
    }

    fun refreshDouyinAuth(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Falls back to the session copy when this view model has not loaded user info yet.
            val info = _userInfo.value ?: UserSession.getUserInfo()
            if (info == null || info.isDouyin != true) {
                _douyinAuthState.value = DouyinAuthState.NotBound
                return@launch
            }
            val openId = info.douyinOpenid
            if (openId.isNullOrBlank()) {
                _douyinAuthState.value = DouyinAuthState.NotBound
                return@launch
            }

            val now = Date()
            // The timestamp is taken before the request, so the cache window counts from when the
            // check started.
            if (douyinAuthCheckInFlight) return@launch
            // A valid state is trusted for 30 minutes unless a refresh is forced
            if (!forceRefresh &&
                _douyinAuthState.value is DouyinAuthState.Valid &&
                now.time - douyinAuthLastChecked.time < 30 * 60 * 1000
            ) {
                return@launch
            }

            douyinAuthCheckInFlight = true
            _douyinAuthState.value = DouyinAuthState.Loading
            try {
                val response = apiService.getDouyinCardAccessCode()
                if (response.isSuccess && response.data != null) {
                    // This path does not run the login-expiry check that other API calls use.
                    _douyinAuthState.value = DouyinAuthState.Valid
                } else {
                    _douyinAuthState.value = classifyDouyinAuthState(
                        code = response.code,
                        message = response.message,
                        hasOpenId = openId.isNotBlank()
                    )
                }
                douyinAuthLastChecked = now
            } catch (e: Exception) {
                // An exception whose message matches the douyin expiry phrases becomes Expired;
                // any other exception becomes Error, with a default text when the message is
                // blank.
                val message = e.message?.takeIf { it.isNotBlank() } ?: "抖音授权检查失败"
                _douyinAuthState.value = if (isDouyinAuthExpiredMessage(message)) {
                    DouyinAuthState.Expired(message)
                } else {
                    DouyinAuthState.Error(message)
                }
                douyinAuthLastChecked = now
            } finally {
                douyinAuthCheckInFlight = false
            }
        }
    }

    /**
     * A null or non-positive uid clears merchant info without a request. A load already in flight
     * makes later calls return without fetching.
     */
    private fun loadMerchantInfo(uid: Long?) {
        val safeUid = uid ?: 0L
        if (safeUid <= 0L) {
            _merchantInfo.value = null
            return
        }
        if (_isLoadingMerchant.value) return
        _isLoadingMerchant.value = true
        viewModelScope.launch {
            try {
                val response = apiService.getMerchantInfo()
                if (handleAuthExpiredResponse(response.code, response.message, "loadMerchantInfo")) {
                    return@launch
                }
                // Merchant data is nested one level deeper in the response than the other
                // payloads.
                val merchantData = response.data?.data
                if (response.isSuccess && merchantData != null) {
                    // Non-admins only see merchants that are verified and active
                    val isAdmin = _userInfo.value?.isAdmin == 1
                    // A null status counts as 1. For example, isVerified 1 with status 0 hides the
                    // merchant from a non-admin, while a user with isAdmin 1 sees any merchant
                    // returned.
                    if (!isAdmin && (merchantData.isVerified != 1 || (merchantData.status ?: 1) != 1)) {
                        _merchantInfo.value = null
                    } else {
                        _merchantInfo.value = merchantData
                    }
                } else {
                    _merchantInfo.value = null
                }
            } catch (e: Exception) {
                // On an expired login, clearData has already cleared merchant info.
                if (!handleAuthExpiredException(e, "loadMerchantInfo")) {
                    println("❌ [ProfileViewModel] 获取商家信息失败: ${e.message}")
                    _merchantInfo.value = null
                }
            } finally {
                _isLoadingMerchant.value = false
            }
        }
    }

    /**
     * With the default 30, calls closer than 30,000 ms to the last accepted one are ignored. The
     * timestamp updates even if refresh then returns early because a refresh is already running.
     */
    fun tryAutoRefresh(thresholdSeconds: Long = 30) {
        val now = Date()
        if (now.time - lastAutoRefresh.time < thresholdSeconds * 1000) return
        lastAutoRefresh = now
        refresh()
    }

    /**
     * Returns true when the response meant an expired login, and callers then abandon the rest of
     * their work.
     */
    private suspend fun handleAuthExpiredResponse(code: Int, message: String?, source: String): Boolean {
        if (isAuthExpired(code, message)) {
            handleAuthExpired(source, code, message)
            return true
        }
        return false
    }

    /**
     * Returns false for ordinary failures so callers can log them instead.
     */
    private suspend fun handleAuthExpiredException(e: Throwable, source: String): Boolean {
        if (!isAuthExpiredException(e)) {
            return false
        }
        val message = extractAuthMessage(e)
        handleAuthExpired(source, null, message, e)
        return true
    }

    private suspend fun handleAuthExpired(
        source: String,
        code: Int?,
        message: String?,
        throwable: Throwable? = null
    ) {
        // The reason is only logged. The explicit message wins, then the throwable's message, then
        // a fixed default text.
        val reason = when {
            !message.isNullOrBlank() -> message
            !throwable?.message.isNullOrBlank() -> throwable?.message
            else -> "登录状态已失效，请重新登录"
        }
        println("🔐 [ProfileViewModel] $source 检测到登录失效: code=${code ?: "-"}, message=$reason")
        clearData()
        // If a callback is registered, it alone decides what happens next, and the token, session
        // and account teardown below is skipped.
        val callback = onAuthExpired
        if (callback != null) {
            callback()
            return
        }
        // A token-clearing failure is logged and the logout steps still run.
        try {
            DalrorelApplication.tokenManager.clear()
        } catch (e: Exception) {
            println("⚠️ [ProfileViewModel] 清理本地 token 失败: ${e.message}")
        }
        UserSession.logout()
        AccountManager.logoutCurrentAccount()
        LoginCoordinator.dismiss()
        LoginCoordinator.login()
    }

    private fun isAuthExpired(code: Int, message: String?): Boolean {
        // Code 401 or 2011 counts as expired, and so does a message containing one of the
        // login-expiry phrases, whatever the code.
        return code == 401 || code == 2011 || isAuthExpiredMessage(message)
    }

    private fun isAuthExpiredException(e: Throwable): Boolean {
        // For HTTP errors, the status code is checked first, then the error body's message;
        // finally the exception message is checked for every throwable.
        if (e is HttpException) {
            if (e.code() == 401 || e.code() == 2011) {
                return true
            }
            // Reading the error body is wrapped, so a read failure counts as no body rather than
            // throwing.
            val errorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val bodyMsg = extractMessageFromErrorBody(errorBody)
            if (isAuthExpiredMessage(bodyMsg)) {
                return true
            }
        }
        return isAuthExpiredMessage(e.message)
    }

    /**
     * Prefers the server's error-body message over the exception's own message.
     */
    private fun extractAuthMessage(e: Throwable): String? {
        if (e is HttpException) {
            val errorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val bodyMsg = extractMessageFromErrorBody(errorBody)
            if (!bodyMsg.isNullOrBlank()) {
                return bodyMsg
            }
        }
        return e.message
    }

    /**
     * Trimmed non-JSON text comes back unchanged. A JSON object yields its non-blank "message",
     * else its non-blank "msg", else null; malformed JSON also gives null.
     */
    private fun extractMessageFromErrorBody(errorBody: String?): String? {
        val text = errorBody?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (!(text.startsWith("{") && text.endsWith("}"))) return text
        return runCatching {
            val json = JSONObject(text)
            json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("msg").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Matching is by substring after lowercasing, so the token phrases match whatever the case of
     * the ASCII letters.
     */
    private fun isAuthExpiredMessage(message: String?): Boolean {
        val msg = message?.trim().orEmpty()
        if (msg.isEmpty()) return false
        val lower = msg.lowercase()
        return lower.contains("未登录") ||
            lower.contains("登录失效") ||
            lower.contains("登录状态已失效") ||
            lower.contains("请先登录") ||
            lower.contains("请重新登录") ||
            lower.contains("登录后重试") ||
            lower.contains("重新登录") ||
            lower.contains("身份验证失败") ||
            lower.contains("token已过期") ||
            lower.contains("token过期")
    }

    /**
     * Code 200 means Valid even without data. Otherwise a message with expiry wording becomes
     * Expired, a missing openId becomes NotBound, and anything else becomes Error; blank messages
     * get default texts.
     */
    private fun classifyDouyinAuthState(code: Int, message: String?, hasOpenId: Boolean): DouyinAuthState {
        if (code == 200) return DouyinAuthState.Valid
        val text = message?.trim().orEmpty()
        if (isDouyinAuthExpiredMessage(text)) {
            return DouyinAuthState.Expired(text.ifBlank { "抖音授权已失效，请重新授权" })
        }
        if (!hasOpenId) {
            return DouyinAuthState.NotBound
        }
        return DouyinAuthState.Error(text.ifBlank { "抖音授权检查失败" })
    }

    /**
     * Because the bare "expired" is in the list, any message containing that word, for example
     * "session expired", counts as a douyin auth expiry.
     */
    private fun isDouyinAuthExpiredMessage(message: String?): Boolean {
        val msg = message?.trim().orEmpty()
        if (msg.isEmpty()) return false
        val lower = msg.lowercase()
        return lower.contains("重新授权抖音") ||
            lower.contains("需要重新授权") ||
            lower.contains("授权已过期") ||
            lower.contains("授权失效") ||
            lower.contains("未绑定抖音") ||
            lower.contains("refresh_token") ||
            lower.contains("renew_refresh_token") ||
            lower.contains("invalid refresh token") ||
            lower.contains("expired")
    }
}
