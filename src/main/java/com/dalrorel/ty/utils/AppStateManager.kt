/*
 * Reports the signed-in user's online state to the backend; the user counts as active while any
 * activity is started. Reports are triggered by foreground and background events from
 * AppForegroundObserver and by login changes. init must run once to subscribe and send a first
 * report. Every report goes through reportState, which skips when the uid or token is missing,
 * drops repeats of the last successful uid and state unless forced, and sends on an IO scope. The
 * last reported pair is written only after a success and is cleared on logout.
 */
package com.dalrorel.ty.utils

import android.util.Log
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 上报应用前后台（在线）状态。
 */
object AppStateManager : AppForegroundObserver.Listener {

    private const val TAG = "AppStateManager"
    /**
     * SupervisorJob keeps one failed report from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var initialized = false

    /**
     * Together with lastReportedState, this holds the uid and state of the last successful report,
     * which reportState uses to skip unforced duplicates.
     */
    @Volatile
    private var lastReportedUid: Long? = null

    @Volatile
    private var lastReportedState: Boolean? = null

    fun init() {
        if (initialized) return
        initialized = true
        AppForegroundObserver.addListener(this)
        reportCurrentState(source = "init", force = true)
    }

    override fun onAppForeground() {
        reportCurrentState(source = "foreground", force = true)
    }

    override fun onAppBackground() {
        reportState(
            isActive = false,
            source = "background",
            authTokenOverride = null,
            targetUid = UserSession.getCurrentUserId(),
            force = true
        )
    }

    /**
     * Call this after the session holds the new login. When the previous uid differs from the
     * current one, the old account is first reported offline with its own token, and then the new
     * user's current state is sent.
     */
    fun onLoginStateChanged(previousAuthToken: String?, previousUid: Long?) {
        if (
            !previousAuthToken.isNullOrBlank() &&
            previousUid != null &&
            previousUid > 0L &&
            previousUid != UserSession.getCurrentUserId()
        ) {
            // 切换账号时先用旧 token 给旧账号上报离线。
            reportState(
                isActive = false,
                source = "previous_session_clear",
                authTokenOverride = previousAuthToken,
                targetUid = previousUid,
                force = true
            )
        }
        reportCurrentState(source = "login_state_changed", force = true)
    }

    fun onLogout(previousAuthToken: String?, previousUid: Long?) {
        if (!previousAuthToken.isNullOrBlank() && previousUid != null && previousUid > 0L) {
            reportState(
                isActive = false,
                source = "logout",
                authTokenOverride = previousAuthToken,
                targetUid = previousUid,
                force = true
            )
        }
        // The pair is cleared so that the next user's first unforced report is not mistaken for a
        // duplicate.
        lastReportedUid = null
        lastReportedState = null
    }

    fun reportCurrentState(source: String = "manual", force: Boolean = false) {
        reportState(
            isActive = AppForegroundObserver.isInForeground,
            source = source,
            authTokenOverride = null,
            targetUid = UserSession.getCurrentUserId(),
            force = force
        )
    }

    private fun reportState(
        isActive: Boolean,
        source: String,
        authTokenOverride: String?,
        targetUid: Long?,
        force: Boolean
    ) {
        val uid = targetUid
        if (uid == null || uid <= 0L) {
            Log.d(TAG, "skip report: missing uid source=$source")
            return
        }
        // An override token takes precedence, and a blank override falls back to the trimmed
        // session token.
        val token = authTokenOverride?.trim().orEmpty().ifEmpty { UserSession.getToken()?.trim().orEmpty() }
        if (token.isEmpty()) {
            Log.d(TAG, "skip report: missing auth token uid=$uid source=$source")
            return
        }

        val sameTargetState = lastReportedUid == uid && lastReportedState == isActive
        // Only unforced reports made with the session token are deduplicated. For example, if the
        // last success was uid 5 active, a manual reportCurrentState for uid 5 while in the
        // foreground is skipped.
        if (!force && authTokenOverride.isNullOrBlank() && sameTargetState) {
            Log.d(TAG, "skip duplicate report uid=$uid isActive=$isActive source=$source")
            return
        }

        scope.launch {
            try {
                val response = DalrorelApplication.apiService.reportAppState(
                    authToken = if (authTokenOverride.isNullOrBlank()) null else authTokenOverride,
                    isActive = if (isActive) 1 else 0
                )
                // A response counts as a success when the envelope succeeds and the payload does
                // not say success=false; a missing payload also counts as a success.
                val success = response.isSuccess && response.data?.success != false
                if (success) {
                    Log.d(TAG, "report success uid=$uid isActive=$isActive source=$source")
                    // A report made with an override token updates the pair only if its uid is the
                    // current user, so the old account's offline report cannot mark the new user
                    // as reported.
                    if (authTokenOverride.isNullOrBlank() || UserSession.getCurrentUserId() == uid) {
                        lastReportedUid = uid
                        lastReportedState = isActive
                    }
                } else {
                    Log.w(
                        TAG,
                        "report failed uid=$uid isActive=$isActive source=$source status=${response.code} message=${response.message}"
                    )
                }
            } catch (e: Throwable) {
                // Catching Throwable means a failed report is only logged and never reaches the
                // caller.
                Log.e(TAG, "report error uid=$uid isActive=$isActive source=$source: ${e.message}", e)
            }
        }
    }
}
