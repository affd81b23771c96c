/*
 * Shows a generated activity poster in a full-height bottom sheet and lets the user save it to the
 * gallery, optionally followed by opening WeChat. Every action button funnels into
 * runPosterAction. That function either runs executePosterAction at once or, on older Android
 * without write permission, stores the chosen action in pendingAction, asks the permission
 * controller to explain the purpose, and launches the system permission request. The launcher's
 * result arrives in handleStorageResult, which reads and clears pendingAction before resuming that
 * same action. Saving runs in the sheet's remembered coroutine scope, so that work is tied to the
 * sheet staying composed.
 */
package com.dalrorel.ty.ui.active

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalrorel.ty.R
import com.dalrorel.ty.share.PostShareManager
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.components.PermissionPurposeController
import com.dalrorel.ty.ui.components.PermissionPurposeDialogHost
import com.dalrorel.ty.ui.components.PermissionPurposeSpecs
import com.dalrorel.ty.ui.components.rememberPermissionPurposeController
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityPosterShareSheet(poster: Bitmap, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of resting half-open over the poster.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Checked once when the sheet first composes. If WeChat is installed or removed while the
    // sheet is open, the buttons do not change until the sheet is composed again.
    val wechatInstalled = remember { PostShareManager.isWechatInstalled(context) }
    // Writing to the gallery needs WRITE_EXTERNAL_STORAGE only up to Android 9
    val useLegacyStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    // Records which button started a permission request, because the launcher's callback receives
    // only the granted flag. It is null whenever no request is outstanding.
    var pendingAction by remember { mutableStateOf<ActivityPosterPendingAction?>(null) }
    val permissionController = rememberPermissionPurposeController()
    // The launcher is registered during composition rather than in a click handler. Its result
    // lambda reads pendingAction through the state delegate at call time, so it sees the action
    // set just before the request.
    val requestStoragePermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            handleStorageResult(
                pendingAction,
                { pendingAction = it },
                scope,
                context,
                poster,
                onDismiss,
                granted
            )
        }
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg
    ) {
        // The column is capped at 92% of the available height, and only the middle column takes
        // weight. This keeps the header and the button row fixed while the poster area scrolls
        // between them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .navigationBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reserves the same 36dp as the close label on the right, so the weighted title
                // sits between two equal slots.
                Spacer(Modifier.width(36.dp))
                Text(
                    text = "分享海报",
                    modifier = Modifier.weight(1f),
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "关闭",
                    modifier = Modifier
                        .width(36.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss
                        ),
                    color = ThemeColor.fontt,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp, bottom = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Fit scaling within the full width, less 40dp padding on each side, keeps the
                    // whole poster visible at its own aspect ratio. A tall poster lengthens the
                    // scrolling column rather than being cropped.
                    Image(
                        bitmap = poster.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ThemeColor.bg)
                    .padding(start = 32.dp, end = 32.dp, top = 12.dp, bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both WeChat buttons appear or vanish together. With them, each of the three
                // weighted buttons gets a third of the row; without them, the save button alone
                // fills it.
                if (wechatInstalled) {
                    ActivityPosterActionButton(
                        "微信",
                        R.drawable.ic_wechat_fill,
                        Modifier.weight(1f)
                    ) {
                        runPosterAction(
                            useLegacyStorage,
                            context,
                            permissionController,
                            ActivityPosterPendingAction.Wechat,
                            { pendingAction = it },
                            requestStoragePermission,
                            scope,
                            poster,
                            onDismiss
                        )
                    }
                    // Moments goes through the same save-then-open-WeChat path as the Wechat
                    // button, since executePosterAction handles the two actions in one branch.
                    ActivityPosterActionButton(
                        "朋友圈",
                        R.drawable.ic_camera,
                        Modifier.weight(1f)
                    ) {
                        runPosterAction(
                            useLegacyStorage,
                            context,
                            permissionController,
                            ActivityPosterPendingAction.Moments,
                            { pendingAction = it },
                            requestStoragePermission,
                            scope,
                            poster,
                            onDismiss
                        )
                    }
                }
                ActivityPosterActionButton(
                    "保存",
                    R.drawable.ic_download,
                    Modifier.weight(1f)
                ) {
                    runPosterAction(
                        useLegacyStorage,
                        context,
                        permissionController,
                        ActivityPosterPendingAction.SaveOnly,
                        { pendingAction = it },
                        requestStoragePermission,
                        scope,
                        poster,
                        onDismiss
                    )
                }
            }
        }
    }

    // Placed outside the sheet content so the purpose dialog requested by runPosterAction is
    // composed next to the sheet rather than inside its layout.
    PermissionPurposeDialogHost(permissionController)
}

/**
 * Receives the granted flag from the system permission request and clears pendingAction before
 * acting, so a later result cannot replay an old choice. If permission is granted with a recorded
 * action, that action runs. If it is denied, an error shows whatever the action was. If it is
 * granted with no recorded action, nothing runs and nothing is shown.
 */
private fun handleStorageResult(
    pendingAction: ActivityPosterPendingAction?,
    setPendingAction: (ActivityPosterPendingAction?) -> Unit,
    scope: CoroutineScope,
    context: Context,
    poster: Bitmap,
    onDismiss: () -> Unit,
    granted: Boolean
) {
    // Copies the value first because the setter on the next line clears the state it came from.
    val action = pendingAction
    setPendingAction(null)
    if (granted && action != null) {
        executePosterAction(scope, context, poster, onDismiss, action)
    } else if (!granted) {
        NotificationManager.showError("权限不足", "请允许存储权限后再试")
    }
}

/**
 * Saves the poster, then reports the outcome. A non-null result from saveBitmapToGallery counts as
 * success; null shows a save error, and the action goes no further.
 */
private fun executePosterAction(
    scope: CoroutineScope,
    context: Context,
    poster: Bitmap,
    onDismiss: () -> Unit,
    action: ActivityPosterPendingAction
) {
    scope.launch {
        val success = saveBitmapToGallery(
            context,
            poster,
            "activity_poster_${System.currentTimeMillis()}"
        )
        if (success != null) {
            // Only SaveOnly closes the sheet. The two WeChat actions show a message and open
            // WeChat but leave onDismiss uncalled.
            when (action) {
                ActivityPosterPendingAction.Wechat,
                ActivityPosterPendingAction.Moments -> {
                    NotificationManager.showSuccess(
                        "保存成功",
                        "海报已保存到相册，正在跳转到微信..."
                    )
                    PostShareManager.openWechat(context)
                }
                ActivityPosterPendingAction.SaveOnly -> {
                    NotificationManager.showSuccess("保存成功", "海报已保存到相册")
                    onDismiss()
                }
            }
        } else {
            NotificationManager.showError("保存失败", "无法保存活动海报")
        }
    }
}

/**
 * Decides whether a press can run at once. On Android 10 and newer, useLegacyStorage is false and
 * the check short-circuits, so the action runs without any permission lookup. On 9 and older, it
 * runs immediately only if WRITE_EXTERNAL_STORAGE is already granted.
 */
private fun runPosterAction(
    useLegacyStorage: Boolean,
    context: Context,
    permissionController: PermissionPurposeController,
    action: ActivityPosterPendingAction,
    setPendingAction: (ActivityPosterPendingAction?) -> Unit,
    requestStoragePermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    poster: Bitmap,
    onDismiss: () -> Unit
) {
    val needPermission = useLegacyStorage && ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED
    if (needPermission) {
        // Stored before any dialog appears so that handleStorageResult can find it when the
        // launcher reports back.
        setPendingAction(action)
        // The controller presents why album access is wanted. The system request is launched only
        // from the callback handed to it here, never directly by this function.
        permissionController.request(
            PermissionPurposeSpecs.saveToAlbum("活动海报保存", "活动海报")
        ) {
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    } else {
        executePosterAction(scope, context, poster, onDismiss, action)
    }
}

/**
 * Draws an icon in a circle above a label. The caller's modifier, a weight in every use here, sets
 * the button's share of the row, and the whole column is the tap target, with no ripple.
 */
@Composable
private fun ActivityPosterActionButton(
    text: String,
    icon: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null
        ) { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(ThemeColor.btf),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = text,
                modifier = Modifier.size(24.dp),
                tint = ThemeColor.font
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            text = text,
            color = ThemeColor.font,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
