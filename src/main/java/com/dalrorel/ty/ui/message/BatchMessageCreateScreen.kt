/*
 * Builds the screen for setting up a batch message to nearby users: a distance range, an optional
 * maximum count, a preview of target users, the message text, and batch size and interval
 * settings. All state lives in BatchMessageCreateViewModel; each section reads its fields and
 * writes back through its update methods, and the screen reads them again on the next
 * recomposition. On first composition the screen sets preview defaults, loads the preview and
 * reports the device location in a background coroutine. Errors and close requests come back
 * through the view model's errorMessage and shouldClose, which one effect watches and
 * acknowledges.
 */
package com.dalrorel.ty.ui.message

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.PreviewUser
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.BatchMessageCreateViewModel
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Entry composable; onBack is called from both the toolbar back button and the view model's close
 * request, and onCreated is handed to the task-creation call.
 */
@Composable
fun BatchMessageCreateScreen(
    onBack: () -> Unit,
    onCreated: (Int) -> Unit
) {
    val vm: BatchMessageCreateViewModel = viewModel()
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Survives recompositions so that onBack is called at most once even if the close effect runs
    // again while shouldClose is still true.
    var hasClosed by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per time the screen enters composition; defaults are set
    // before the preview load so the load uses them.
    LaunchedEffect(Unit) {
        vm.initializePreviewDefaultsOnOpen()
        vm.loadPreview(false)
        // Runs as a child coroutine of the effect, so the location lookup does not hold up the
        // steps above and is cancelled if the screen leaves composition.
        launch { reportLocationIfPossible(context) }
    }

    // Restarts whenever either key changes, so each new error message or close request is handled
    // once.
    LaunchedEffect(vm.errorMessage, vm.shouldClose) {
        // The error is cleared after it is shown, which sets the key back and stops the same
        // message from being shown again on the next restart.
        vm.errorMessage?.let {
            if (it.isNotBlank()) {
                NotificationManager.showError("提示", it)
                vm.clearError()
            }
        }
        // markCloseHandled is called before onBack so the view model no longer reports a pending
        // close once navigation starts.
        if (vm.shouldClose && !hasClosed) {
            hasClosed = true
            vm.markCloseHandled()
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
    ) {
        TopAppBar(
            title = ComposableSingletonsBatchMessageCreateScreenKt.`lambda$_1850745176`,
            navigationIcon = {
                IconButton(onClick = onBack, content = ComposableSingletonsBatchMessageCreateScreenKt.`lambda$12259207`)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
        )

        // One scrolling column holds every section, so the button at the end scrolls with the
        // form.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            DistanceRangeSection(vm)
            MaxCountSection(vm)
            PreviewSection(vm)
            ContentSection(vm)
            BatchSettingsSection(vm)

            // The enabled flag uses the same three rules as the click checks below, and also turns
            // the button off while a task is being created.
            Button(
                onClick = {
                    if (vm.content.isBlank()) {
                        // Blank text, including whitespace only, is rejected before any network
                        // work starts.
                        NotificationManager.showError("提示", "消息内容不能为空")
                        return@Button
                    }
                    if (vm.content.length > 500) {
                        // The 500-character limit matches the counter shown under the content
                        // field.
                        NotificationManager.showError("提示", "消息内容不能超过500字")
                        return@Button
                    }
                    if (vm.limitedCount <= 0) {
                        // A limited count of zero or less means the current range and limit have
                        // no recipients, so no task is created.
                        NotificationManager.showError("提示", "暂无可发送用户")
                        return@Button
                    }
                    scope.launch {
                        // Creation runs in the composition-scoped coroutine, so it is cancelled if
                        // the screen is disposed mid-request.
                        createTaskAndNotify(vm, onCreated)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.isCreating && vm.limitedCount > 0 && vm.content.isNotBlank() && vm.content.length <= 500,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeColor.font,
                    contentColor = ThemeColor.bg
                )
            ) {
                // While creating, a small spinner and a spacer are placed before the label inside
                // the button.
                if (vm.isCreating) {
                    TyLoadingIndicator(
                        modifier = Modifier.size(18.dp),
                        color = ThemeColor.bg,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                }
                Text(if (vm.isCreating) "创建中..." else "创建并开始发送")
            }
        }
    }
}

/**
 * Shows the current radius in kilometres, the recipient estimate, and a slider that edits the
 * radius in metres.
 */
@Composable
private fun DistanceRangeSection(vm: BatchMessageCreateViewModel) {
    SectionCard(title = "距离范围") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Integer division of the radius in metres gives whole kilometres, for example
                // 3000 becomes 3.
                Text(
                    text = "${vm.distanceRange / 1000}公里",
                    color = ThemeColor.font,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.weight(1f))
                // The loading state comes first; when the count limit cuts the audience, for
                // example 20 of 57, both numbers are shown, otherwise only the total.
                val rightText = when {
                    vm.isLoadingPreview -> "计算中..."
                    vm.limitedCount < vm.totalCount -> "将发送${vm.limitedCount}人 / 共${vm.totalCount}人"
                    else -> "约${vm.totalCount}人"
                }
                Text(
                    text = rightText,
                    color = ThemeColor.fontSecondary,
                    fontSize = 12.sp
                )
            }
            // With a range of 1000 to 10000 and 8 steps the slider snaps to 10 positions, 1000
            // metres apart, so value.toInt() is always a whole thousand.
            Slider(
                value = vm.distanceRange.toFloat(),
                onValueChange = { value -> vm.updateDistanceRange(value.toInt(), true) },
                valueRange = 1000f..10000f,
                steps = 8,
                colors = SliderDefaults.colors(
                    thumbColor = ThemeColor.font,
                    activeTrackColor = ThemeColor.font,
                    activeTickColor = ThemeColor.font
                )
            )
            Row {
                Text(text = "1公里", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                Spacer(modifier = Modifier.weight(1f))
                Text(text = "10公里", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Edits the optional maximum recipient count as raw text; parsing and limits are left to
 * updateMaxCount.
 */
@Composable
private fun MaxCountSection(vm: BatchMessageCreateViewModel) {
    SectionCard(title = "人数限制") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A numeric keyboard is requested, but any text the field receives is passed through
            // to the view model unchanged.
            OutlinedTextField(
                value = vm.maxCountText,
                onValueChange = { value ->
                    vm.updateMaxCount(value, true)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
                label = { Text("最大人数") },
                placeholder = ComposableSingletonsBatchMessageCreateScreenKt.`lambda$_424985198`,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = ThemeColor.font,
                    focusedBorderColor = ThemeColor.font,
                    unfocusedBorderColor = ThemeColor.bgs,
                    focusedLabelColor = ThemeColor.fontSecondary,
                    unfocusedLabelColor = ThemeColor.fontSecondary
                )
            )
            // The hint follows the raw text, so a blank field means no limit and any other text is
            // echoed back as typed.
            Text(
                text = if (vm.maxCountText.isBlank()) "留空表示发送给范围内所有用户" else "只发送给前${vm.maxCountText}人",
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Shows a loading message, an empty message, or the numbered preview rows plus a count of
 * recipients not listed.
 */
@Composable
private fun PreviewSection(vm: BatchMessageCreateViewModel) {
    SectionCard(title = "目标用户预览") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The branches are checked in order, so an empty list during loading still shows the
            // loading text.
            when {
                vm.isLoadingPreview -> {
                    Text(text = "加载中...", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                }
                vm.previewUsers.isEmpty() -> {
                    Text(text = "范围内暂无用户", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                }
                else -> {
                    // Row numbers start at 1 to match the #index label in each row.
                    vm.previewUsers.forEachIndexed { index, user ->
                        PreviewUserRow(user = user, index = index + 1)
                    }
                    // For example, a limited count of 30 with 10 preview rows shows that 20 more
                    // people are not listed.
                    if (vm.limitedCount > vm.previewUsers.size) {
                        Text(
                            text = "还有${vm.limitedCount - vm.previewUsers.size}人...",
                            modifier = Modifier.fillMaxWidth(),
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * One preview entry: avatar, name, distance and its position in the send order.
 */
@Composable
private fun PreviewUserRow(
    user: PreviewUser,
    index: Int
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.bgs, RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The avatar value is turned into a loadable URL by asAvatarUrl before Coil fetches it;
        // the user name doubles as the image description.
        AsyncImage(
            model = user.avatar.asAvatarUrl(),
            contentDescription = user.uname,
            modifier = Modifier.size(40.dp)
        )

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = user.uname,
                color = ThemeColor.font,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Distance is shown as given by the preview user, with a metres suffix.
            Text(
                text = "${user.distance}米",
                color = ThemeColor.fontSecondary,
                fontSize = 11.sp
            )
        }

        Text(
            text = "#$index",
            color = ThemeColor.fontSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * Multi-line message editor with a live length counter.
 */
@Composable
private fun ContentSection(vm: BatchMessageCreateViewModel) {
    SectionCard(title = "消息内容") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = vm.content,
                onValueChange = { vm.updateContent(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = ThemeColor.font,
                    focusedBorderColor = ThemeColor.font,
                    unfocusedBorderColor = ThemeColor.bgs
                )
            )
            // The counter does not block typing past 500; the create button enforces the limit.
            Text(
                text = "${vm.content.length}/500",
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Two steppers for recipients per batch (5 to 50 in steps of 5) and seconds between batches (3 to
 * 60 in steps of 1).
 */
@Composable
private fun BatchSettingsSection(vm: BatchMessageCreateViewModel) {
    SectionCard(title = "批次设置") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The bounds here are only enforced by StepperRow's clamping, so updateBatchSize
            // receives values already within 5 to 50.
            StepperRow(
                label = "每批次数量",
                value = vm.batchSize,
                min = 5,
                max = 50,
                step = 5,
                unit = "人",
                onChange = vm::updateBatchSize
            )
            // With step 1 every whole second from 3 to 60 can be reached.
            StepperRow(
                label = "批次间隔",
                value = vm.batchInterval,
                min = 3,
                max = 60,
                step = 1,
                unit = "秒",
                onChange = vm::updateBatchInterval
            )
            Text(
                text = "建议设置合理的批次大小和间隔，避免被系统判定为垃圾信息",
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Minus and plus buttons that report a new value clamped to min and max; the caller owns the value
 * and must feed the new one back.
 */
@Composable
private fun StepperRow(
    label: String,
    value: Int,
    min: Int,
    max: Int,
    step: Int,
    unit: String,
    onChange: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = ThemeColor.font, fontSize = 13.sp)
        Spacer(modifier = Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clamped at the lower bound, so with batch size 5 and step 5 the result stays 5
            // instead of 0.
            Text(
                text = "-",
                modifier = Modifier
                    .background(ThemeColor.bgs, RoundedCornerShape(6.dp))
                    .clickable { onChange((value - step).coerceAtLeast(min)) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = ThemeColor.font
            )
            Text(
                text = "$value$unit",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = ThemeColor.font,
                fontSize = 13.sp
            )
            // Clamped at the upper bound, so with interval 60 and step 1 the result stays 60.
            Text(
                text = "+",
                modifier = Modifier
                    .background(ThemeColor.bgs, RoundedCornerShape(6.dp))
                    .clickable { onChange((value + step).coerceAtMost(max)) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = ThemeColor.font
            )
        }
    }
}

/**
 * Shared titled card used by every section, with a fixed gap between the title and its content.
 */
@Composable
private fun SectionCard(
    title: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(text = title, color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.size(8.dp))
        content()
    }
}

/**
 * Looks up the current device location once and sends it to the server; each outcome is only
 * logged and nothing is returned to the caller.
 */
internal suspend fun reportLocationIfPossible(context: Context) {
    val logTag = "BATCH_MSG_CREATE"
    // Only fine location permission is checked; without it the function logs a warning and returns
    // without asking for permission.
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
        Log.w(logTag, "reportLocation skipped: missing ACCESS_FINE_LOCATION permission")
        return
    }

    // runCatching wraps the location lookup and the API call, so a failure in either ends up in
    // onFailure instead of reaching the caller.
    runCatching {
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cancellationTokenSource = CancellationTokenSource()
        // Balanced power accuracy is requested for a single fresh fix, and await suspends until
        // the location task completes.
        val currentLoc = client
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource.token)
            .await()
            ?: run {
                // A null location is a normal result, not an exception, so it is logged as a
                // warning here.
                Log.w(logTag, "reportLocation skipped: location is null")
                // Leaving runCatching this way counts as success, so onFailure is not run for a
                // missing location.
                return@runCatching
            }
        Log.d(logTag, "reportLocation start lat=${currentLoc.latitude} lng=${currentLoc.longitude}")
        // Latitude and longitude are sent as separate arguments; the response fields are only
        // logged.
        val resp = DalrorelApplication.apiService.reportLocation(
            currentLoc.latitude,
            currentLoc.longitude
        )
        Log.d(logTag, "reportLocation response code=${resp.code} success=${resp.isSuccess} message=${resp.message}")
    }.onFailure { error ->
        if (error is CancellationException) {
            // Cancellation, such as the screen leaving composition, is logged at debug level, and
            // this return leaves the function without the error log below.
            Log.d(logTag, "reportLocation canceled: ${error.message}")
            return
        }
        // Any other failure from the location lookup or the request is logged with its stack
        // trace.
        Log.e(logTag, "reportLocation exception: ${error.message}", error)
    }
}
