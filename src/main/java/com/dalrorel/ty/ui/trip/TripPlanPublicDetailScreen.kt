/*
 * Shows a public trip plan through the shared editor screen and decides, for the current user,
 * whether it opens read-only with copy and edit-request actions or in private mode with edit
 * access. On entry, a probe asks the private detail endpoint and then the edit-request status
 * endpoint. Its results go into local state, the detail mode and a status string, from which the
 * access flags are derived. When those flags grant access, the view model reloads the private
 * detail. The copy and request-edit callbacks launch network calls in the composition scope and
 * report through NotificationManager, using two private helpers for status lookup and toast text.
 */
package com.dalrorel.ty.ui.trip

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TripPlanEditorViewModel

import kotlinx.coroutines.launch

@Composable
fun TripPlanPublicDetailScreen(
    planId: Long,
    onBack: () -> Unit,
    onCopiedToMyTrip: ((Long) -> Unit)? = null,
) {
    // A logged-out user maps to 0. That value keys the view model and also makes canRequestEdit
    // true, so the request button still shows and routes to login.
    val currentUserId = UserSession.getCurrentUserId() ?: 0L
    // The key combines plan and user, so a different signed-in user gets a separate view model
    // instance instead of the previous user's loaded detail.
    val vm: TripPlanEditorViewModel = viewModel(
        key = "trip_plan_public_${planId}_${currentUserId}",
    )
    val detail by vm.detail.collectAsState()
    val scope = rememberCoroutineScope()
    // These states are remembered per plan and user, so changing either starts them from their
    // initial values.
    var isCopying by remember(planId, currentUserId) { mutableStateOf(false) }
    var isRequestingEdit by remember(planId, currentUserId) { mutableStateOf(false) }
    // Holds the server's edit-request status, trimmed and lowercased. "none" means no known
    // request.
    var editRequestStatus by remember(planId, currentUserId) { mutableStateOf("none") }
    var preferredDetailMode by remember(planId, currentUserId) {
        mutableStateOf(TripPlanEditorViewModel.DetailMode.Public)
    }
    val isLoggedIn = UserSession.isLoggedIn()
    // Any one source grants access: the probe chose Private mode, the loaded detail reports
    // canEdit, or the status is accepted or joined. For example, status "pending" with canEdit
    // false in Public mode gives false.
    val hasEditAccess = preferredDetailMode == TripPlanEditorViewModel.DetailMode.Private ||
        detail?.collaboration?.canEdit == true ||
        editRequestStatus == "accepted" ||
        editRequestStatus == "joined"
    // Stays false until detail loads, which hides the request button. For example, with viewer 7
    // on a plan owned by 5 and no access, status "full" gives false and "rejected" gives true.
    val canRequestEdit = detail?.let { plan ->
        when {
            currentUserId <= 0L -> true
            plan.uid == currentUserId || hasEditAccess -> false
            editRequestStatus == "full" -> false
            else -> true
        }
    } ?: false
    // A null label hides the request action. A pending status switches the text to the submitted
    // wording.
    val requestLabel = if (!hasEditAccess && canRequestEdit) {
        if (editRequestStatus == "pending") "申请已提交" else "申请编辑行程"
    } else null

    // Only writes the derived access state to the log. It re-runs whenever any listed key changes.
    LaunchedEffect(
        planId,
        currentUserId,
        isLoggedIn,
        preferredDetailMode,
        editRequestStatus,
        detail?.id,
        detail?.uid,
        detail?.collaboration?.canEdit,
    ) {
        Log.d(
            "TRIP_PUBLIC_ACCESS",
            "state planId=$planId currentUid=$currentUserId isLoggedIn=$isLoggedIn preferredMode=$preferredDetailMode editRequestStatus=$editRequestStatus detailId=${detail?.id} detailUid=${detail?.uid} canEdit=${detail?.collaboration?.canEdit} hasEditAccess=$hasEditAccess",
        )
    }

    // Probe whether the current user already has edit access to this plan.
    LaunchedEffect(planId, currentUserId, isLoggedIn) {
        // Resets before probing so a new plan or user never inherits the previous access state or
        // an in-flight flag.
        isCopying = false
        isRequestingEdit = false
        editRequestStatus = "none"
        preferredDetailMode = TripPlanEditorViewModel.DetailMode.Public
        Log.d(
            "TRIP_PUBLIC_ACCESS",
            "probe start planId=$planId currentUid=$currentUserId isLoggedIn=$isLoggedIn resetToPublic=true",
        )

        // Logged-out users keep the reset Public mode and "none" status, with no network calls.
        if (!isLoggedIn) {
            Log.d("TRIP_PUBLIC_ACCESS", "probe stop not logged in planId=$planId")
            return@LaunchedEffect
        }

        try {
            // runCatching turns a failing private call into null data. The probe then falls
            // through to the status check instead of the outer catch.
            val privateDetailResponse = runCatching {
                DalrorelApplication.apiService.getTripPlanDetail(planId)
            }.getOrNull()
            val privateDetail = privateDetailResponse?.data
            // The owner always has access. Anyone else needs the collaboration canEdit flag.
            val privateHasEditAccess = when {
                privateDetail == null -> false
                privateDetail.uid == currentUserId -> true
                else -> privateDetail.collaboration?.canEdit == true
            }
            Log.d(
                "TRIP_PUBLIC_ACCESS",
                "private detail probe planId=$planId currentUid=$currentUserId success=${privateDetailResponse?.isSuccess} hasData=${privateDetailResponse?.data != null} detailUid=${privateDetail?.uid} canEdit=${privateDetail?.collaboration?.canEdit} hasPrivateEditAccess=$privateHasEditAccess",
            )
            // Returning early skips the status endpoint. Setting "joined" keeps hasEditAccess true
            // through the status as well as the mode.
            if (privateDetailResponse?.isSuccess == true && privateHasEditAccess) {
                preferredDetailMode = TripPlanEditorViewModel.DetailMode.Private
                editRequestStatus = "joined"
                Log.d(
                    "TRIP_PUBLIC_ACCESS",
                    "probe result private-access planId=$planId currentUid=$currentUserId",
                )
                return@LaunchedEffect
            } else if (privateDetailResponse?.isSuccess == true && privateDetail != null) {
                Log.d(
                    "TRIP_PUBLIC_ACCESS",
                    "probe fallback-public-detail planId=$planId currentUid=$currentUserId detailUid=${privateDetail.uid} canEdit=${privateDetail.collaboration?.canEdit}",
                )
            }

            // This point is reached when the private probe gave no access, so the status endpoint
            // decides. The status is normalized so " Accepted " matches "accepted".
            preferredDetailMode = TripPlanEditorViewModel.DetailMode.Public
            val response = DalrorelApplication.apiService.getTripEditRequestStatus(planId)
            Log.d(
                "TRIP_PUBLIC_ACCESS",
                "edit-request-status planId=$planId currentUid=$currentUserId success=${response.isSuccess} rawStatus=${response.data?.status}",
            )
            if (response.isSuccess && response.data != null) {
                // The non-null assertion is covered by the check on the line above.
                val status = response.data!!.status.trim().lowercase()
                editRequestStatus = status
                if (status == "accepted" || status == "joined") {
                    preferredDetailMode = TripPlanEditorViewModel.DetailMode.Private
                    Log.d(
                        "TRIP_PUBLIC_ACCESS",
                        "probe result edit-access planId=$planId currentUid=$currentUserId status=$editRequestStatus",
                    )
                }
            } else {
                editRequestStatus = "none"
            }
        } catch (e: Exception) {
            // Any exception from the status call leaves the screen in plain public mode.
            editRequestStatus = "none"
            preferredDetailMode = TripPlanEditorViewModel.DetailMode.Public
            Log.e(
                "TRIP_PUBLIC_ACCESS",
                "probe exception planId=$planId currentUid=$currentUserId message=${e.message}",
                e,
            )
        }
    }

    // Keyed on a boolean, so it runs when hasEditAccess flips. It loads only when the value is
    // true, and a later canEdit change does not re-trigger it while access stays true.
    LaunchedEffect(planId, hasEditAccess) {
        if (hasEditAccess) {
            Log.d(
                "TRIP_PUBLIC_ACCESS",
                "load private detail planId=$planId currentUid=$currentUserId hasEditAccess=$hasEditAccess",
            )
            vm.loadDetail(planId, mode = TripPlanEditorViewModel.DetailMode.Private)
        }
    }

    // When the user has edit access, the copy action is hidden and disabled.
    TripPlanEditorScreen(
        planId = planId,
        onBack = onBack,
        detailMode = preferredDetailMode,
        copyLabel = if (hasEditAccess) null else "复制为我的行程",
        copyLoading = isCopying,
        copyEnabled = !hasEditAccess && !isCopying,
        onCopy = {
            if (!UserSession.isLoggedIn()) {
                // A logged-out tap starts login and does not copy.
                LoginCoordinator.login()
                return@TripPlanEditorScreen
            }
            if (isCopying) return@TripPlanEditorScreen
            isCopying = true
            val copyingId = NotificationManager.showLoading("正在复制行程")
            scope.launch {
                // The finally block always clears isCopying and hides the loading notification,
                // whether the copy succeeded, failed, or threw.
                try {
                    val response = DalrorelApplication.apiService.copyPublicTripPlan(planId)
                    if (response.isSuccess && response.data != null) {
                        NotificationManager.showSuccess("已复制到我的行程")
                        // Hands the id of the new copy to the optional callback. Nothing else
                        // navigates.
                        onCopiedToMyTrip?.invoke(response.data!!.id)
                    } else {
                        // A blank server message falls back to a generic copy-failure text.
                        NotificationManager.showError("复制失败", response.message.ifBlank { "复制行程失败" })
                    }
                } catch (e: Exception) {
                    NotificationManager.showError("复制失败", e.message ?: "复制行程失败")
                } finally {
                    isCopying = false
                    NotificationManager.hideNotification(copyingId)
                }
            }
        },
        editRequestLabel = requestLabel,
        editRequestLoading = isRequestingEdit,
        editRequestEnabled = canRequestEdit && editRequestStatus != "pending" && !hasEditAccess && !isRequestingEdit,
        onRequestEdit = {
            if (!canRequestEdit) return@TripPlanEditorScreen
            if (!UserSession.isLoggedIn()) {
                LoginCoordinator.login()
                return@TripPlanEditorScreen
            }
            if (isRequestingEdit) return@TripPlanEditorScreen
            isRequestingEdit = true
            scope.launch {
                try {
                    // Sending the request is guarded by isRequestingEdit, set before the launch,
                    // so repeated taps cannot send duplicates.
                    val response = DalrorelApplication.apiService.createTripEditRequest(planId)
                    // Prefers the status in the response. If it is missing or blank, the status
                    // endpoint is asked, and that yields "none" on any error.
                    val latestStatus = response.data
                        ?.status
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it.isNotBlank() }
                        ?: fetchLatestTripEditStatus(planId)
                    // Counts as success if the call succeeded or the status shows the request
                    // exists. A success carrying "full" records it, which then makes
                    // canRequestEdit false and hides the button.
                    if (response.isSuccess || latestStatus == "pending" || latestStatus == "accepted" || latestStatus == "joined") {
                        editRequestStatus = latestStatus
                        NotificationManager.showSuccess(tripEditRequestToastMessage(latestStatus))
                        if (latestStatus == "accepted" || latestStatus == "joined") {
                            // Accepted or joined means access already exists, so the private
                            // detail is loaded at once.
                            vm.loadDetail(planId, mode = TripPlanEditorViewModel.DetailMode.Private)
                        }
                    } else {
                        NotificationManager.showError("申请失败", response.message.ifBlank { "申请协作失败" })
                    }
                } catch (e: Exception) {
                    // The request may have reached the server before the exception, so the status
                    // is re-read before an error is shown.
                    val latestStatus = fetchLatestTripEditStatus(planId)
                    val isKnownSuccessStatus =
                        latestStatus == "pending" ||
                            latestStatus == "accepted" ||
                            latestStatus == "joined"
                    if (isKnownSuccessStatus) {
                        editRequestStatus = latestStatus
                        NotificationManager.showSuccess(tripEditRequestToastMessage(latestStatus))
                        if (latestStatus == "accepted" || latestStatus == "joined") {
                            vm.loadDetail(planId, mode = TripPlanEditorViewModel.DetailMode.Private)
                        }
                    } else {
                        NotificationManager.showError("申请失败", e.message ?: "申请协作失败")
                    }
                } finally {
                    // Always re-enables the request button once the attempt settles.
                    isRequestingEdit = false
                }
            }
        },
        viewModel = vm,
    )
}

/**
 * Returns the normalized status, or "none" for null, blank, or any throwable, so callers never
 * need their own error handling.
 */
private suspend fun fetchLatestTripEditStatus(planId: Long): String {
    return try {
        DalrorelApplication.apiService.getTripEditRequestStatus(planId)
            .data
            ?.status
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: "none"
    } catch (_: Throwable) {
        "none"
    }
}

/**
 * Maps a normalized status to toast text. Unknown statuses fall back to the request-sent message.
 */
private fun tripEditRequestToastMessage(status: String): String {
    return when (status) {
        "pending" -> "已发送申请"
        "accepted" -> "已加入协作"
        "joined" -> "你已拥有编辑权限"
        "owner" -> "你是行程发布者"
        "rejected" -> "申请被拒绝"
        "expired" -> "申请已过期"
        "full" -> "协作成员已满"
        else -> "已发送申请"
    }
}
