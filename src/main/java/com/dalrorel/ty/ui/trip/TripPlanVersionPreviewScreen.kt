/*
 * Shows a read-only preview of one saved trip-plan version and lets the user restore it. The
 * composable asks TripPlanVersionDetailViewModel to load the version for versionId and observes
 * its detail, loading and restoring flows. Once a detail is present, it reuses
 * TripPlanEditorScreen in version-preview mode and passes the snapshot in. A restore goes through
 * the view model, and its callback shows a success notice, hands the restored plan to the caller
 * and then navigates back. While no detail is held, a card shows either a loading message or a
 * failure message, depending on isLoading.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.TripPlanEditorViewModel
import com.dalrorel.ty.viewmodel.TripPlanVersionDetailViewModel

/**
 * 行程版本只读预览页：
 * - 由用户主动点击“恢复至该版本”，才会应用到编辑页。
 */
@Composable
fun TripPlanVersionPreviewScreen(
    versionId: Long,
    onBack: () -> Unit,
    onVersionRestored: (TripPlanDetail) -> Unit
) {
    // viewModel() ties the instance to the current ViewModelStoreOwner, so loaded state survives
    // recomposition instead of being recreated each time.
    val vm: TripPlanVersionDetailViewModel = viewModel()
    val detailData by vm.detail.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isRestoring by vm.isRestoring.collectAsState()

    // Keyed on versionId, so load runs on entry and again only when a different versionId arrives,
    // not on every recomposition.
    LaunchedEffect(versionId) {
        vm.load(versionId)
    }

    // System back is intercepted here and always routed to onBack.
    BackHandler(enabled = true) { onBack() }

    // Copied to a local val because a delegated property cannot be smart-cast after the null
    // check.
    val detail = detailData
    if (detail != null) {
        // The converted model supplies both planId and versionPreviewDetail, so the editor shows
        // the snapshot for the same id.
        val detailModel = detail.toTripPlanDetail()
        // isRestoring drives the restore button's loading state and disables both preview buttons,
        // so a second restore or a button exit cannot start while one is running.
        TripPlanEditorScreen(
            planId = detailModel.id,
            onBack = onBack,
            detailMode = TripPlanEditorViewModel.DetailMode.Private,
            versionPreviewActionText = "恢复至该版本",
            versionPreviewActionLoading = isRestoring,
            versionPreviewActionEnabled = !isRestoring,
            onRestoreVersion = {
                vm.restore(versionId) { restored ->
                    NotificationManager.showSuccess("已恢复版本", restored.title)
                    // The caller receives the restored plan before onBack leaves this screen.
                    onVersionRestored(restored)
                    onBack()
                }
            },
            versionPreviewBackText = "返回版本列表",
            versionPreviewBackEnabled = !isRestoring,
            onBackFromVersionPreview = onBack,
            versionPreviewDetail = detailModel,
            showVersionHistoryEntry = false,
            isVersionPreview = true
        )
    } else {
        // Fallback shown whenever detail is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.shopBg)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = ThemeColor.surface
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null detail while isLoading is false is presented as a load failure.
                    if (isLoading) {
                        TyLoadingIndicator(
                            modifier = Modifier.size(28.dp),
                            color = ThemeColor.accent
                        )
                        Text(
                            text = "正在加载版本快照",
                            color = ThemeColor.font,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "稍等一下，马上就能查看并恢复这个版本。",
                            color = ThemeColor.fontSecondary,
                            fontSize = 13.sp
                        )
                    } else {
                        Text(
                            text = "版本加载失败",
                            color = ThemeColor.font,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "请返回历史版本列表后重试。",
                            color = ThemeColor.fontSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }
    }
}
