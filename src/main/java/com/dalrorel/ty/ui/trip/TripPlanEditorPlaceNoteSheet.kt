/*
 * Shows a bottom sheet for editing one trip place's note: free text, an optional start and end
 * time, and up to five images. Text, times and image list live in local state keyed by the place
 * name. Each way out of the sheet (swipe or outside tap, the close icon, the save button) runs
 * closeSheet, which trims the values and hands one draft to onDismiss, so edits are kept on every
 * close. Picked images upload in a coroutine that shares a counter with the sheet's hide check and
 * the enabled flags. The time capsule opens a second sheet whose wheels write "HH:mm" strings back
 * on each change.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * onDismiss is the only output and gets a draft on every close; initialStartTime and
 * initialEndTime are read as "HH:mm" or blank when the wheels are seeded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanPlaceNoteEditorSheet(
    placeName: String,
    initialNote: String,
    initialStartTime: String,
    initialEndTime: String,
    initialImages: List<String>,
    onDismiss: (TripPlanPlaceNoteDraft) -> Unit
) {
    val uploadingCountState = remember { mutableStateOf(0) }
    // While images upload, no way out closes the sheet, so none drops them.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
        confirmValueChange = { it != SheetValue.Hidden || uploadingCountState.value == 0 }
    )
    val context = LocalContext.current
    // Scope tied to this composition, so uploads still running are cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on placeName, so opening the sheet for another place resets the text to that place's
    // initial value; a new initialNote with the same placeName does not reset it.
    var note by remember(placeName) { mutableStateOf(initialNote) }
    var startTime by remember(placeName) { mutableStateOf(initialStartTime) }
    var endTime by remember(placeName) { mutableStateOf(initialEndTime) }
    // Not keyed, so an open picker stays open across a placeName change.
    var showTimePicker by remember { mutableStateOf(false) }
    // A snapshot list, so adding or removing an image recomposes the thumbnail row and the "n/5"
    // counter.
    val images = remember(placeName) { mutableStateListOf<String>().apply { addAll(initialImages) } }
    var uploadingCount by uploadingCountState

    // Whitespace-only text or times become empty strings, and toList gives the caller a plain list
    // instead of the live state list.
    fun closeSheet() {
        onDismiss(
            TripPlanPlaceNoteDraft(
                noteText = note.trim(),
                startTime = startTime.trim(),
                endTime = endTime.trim(),
                images = images.toList()
            )
        )
    }

    // The picker itself allows at most 5 per pick, but the total limit comes from remain; with 3
    // images stored and 4 picked, remain is 2 and only the first two URIs upload.
    val pickImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(5)
    ) { uris ->
        val remain = 5 - images.size
        val picked = uris.take(remain)
        // Empty when the user cancels the picker or when five images are already stored (remain is
        // 0).
        if (picked.isEmpty()) return@rememberLauncherForActivityResult
        // Uploads run one after another; the counter falls by one per finished URI, whether it
        // succeeded or failed, and the add button stays disabled until it reaches 0.
        scope.launch { uploadPlaceNoteImages(picked, uploadingCountState, context, images) }
    }

    // Dismissing by swipe or outside tap goes through the same closeSheet as Save, so those edits
    // are reported too.
    ModalBottomSheet(
        onDismissRequest = { closeSheet() },
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg
    ) {
            Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank place name falls back to the generic title.
                Text(
                    text = placeName.ifBlank { "添加备注" },
                    modifier = Modifier.weight(1f),
                    color = ThemeColor.font,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Disabled while any upload runs, matching the hide check on the sheet state.
                IconButton(onClick = { closeSheet() }, enabled = uploadingCount == 0) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭", tint = ThemeColor.font)
                }
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                placeholder = {
                    Text(
                        "例如：A厅二层、1021号窗口、1单元305室",
                        color = ThemeColor.fontSecondary,
                        fontSize = 14.sp
                    )
                },
                maxLines = 6,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ThemeColor.font,
                    unfocusedTextColor = ThemeColor.font,
                    focusedContainerColor = ThemeColor.surface,
                    unfocusedContainerColor = ThemeColor.surface,
                    focusedBorderColor = ThemeColor.accent,
                    unfocusedBorderColor = ThemeColor.font.copy(alpha = 0.12f),
                    focusedPlaceholderColor = ThemeColor.fontSecondary,
                    unfocusedPlaceholderColor = ThemeColor.fontSecondary
                )
            )
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                NoteActionCapsule(
                    text = noteTimeRangeDisplayText(startTime, endTime)
                ) { showTimePicker = true }
                // Inactive when five images are stored or an upload runs; the capsule then ignores
                // taps and is drawn dimmed.
                NoteActionCapsule(
                    text = "添加图片${images.size}/5",
                    icon = Icons.Filled.Image,
                    active = images.size < 5 && uploadingCount == 0
                ) {
                    if (images.size >= 5) {
                        NotificationManager.showError("添加失败", "最多只能添加5张图片")
                    } else {
                        // Restricts the system picker to images only, no video.
                        pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
            }
            // Shown while the counter from the upload coroutine is above zero.
            if (uploadingCount > 0) {
                Spacer(Modifier.height(8.dp))
                Text("图片上传中...", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            if (images.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each thumbnail's delete lambda captures the index from this composition
                    // pass.
                    images.forEachIndexed { index, url ->
                        Box(contentAlignment = Alignment.TopStart) {
                            AsyncImage(
                                model = resolveNoteImageModel(url),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(ThemeColor.bgs),
                                contentScale = ContentScale.Crop
                            )
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .clickable {
                                        // The bounds check keeps a tap from throwing if the list
                                        // already shrank before the captured index was recomposed,
                                        // for example after two quick taps on the last badge.
                                        if (index in 0 until images.size) {
                                            images.removeAt(index)
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = "删除",
                                    modifier = Modifier.size(14.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // Save and dismiss produce the same draft; Save is only blocked while uploads run.
            Button(
                onClick = { closeSheet() },
                enabled = uploadingCount == 0,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Black,
                    contentColor = Color.White
                )
            ) {
                Text("保存", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // Composed outside the note sheet's content, so the time sheet opens as a separate sheet above
    // it.
    if (showTimePicker) {
        // Blank or malformed stored times seed the wheels at 09:00 through parseHourMinute.
        val (startHour, startMinute) = parseHourMinute(startTime)
        val (endHour, endMinute) = parseHourMinute(endTime)
        // onConfirm fires on every wheel move, so the capsule text updates live. No check orders
        // start before end, so 18:00-09:00 is stored as it is. After onClear the picker stays open
        // with its old wheel values, and the next wheel move writes both times again.
        TripPlanNoteTimePickerSheet(
            startHour = startHour,
            startMinute = startMinute,
            endHour = endHour,
            endMinute = endMinute,
            onConfirm = { newStartHour, newStartMinute, newEndHour, newEndMinute ->
                startTime = formatHourMinute(newStartHour, newStartMinute)
                endTime = formatHourMinute(newEndHour, newEndMinute)
            },
            onClear = {
                startTime = ""
                endTime = ""
            },
            onDismiss = { showTimePicker = false }
        )
    }
}

/**
 * A pill-shaped action button whose active flag controls both clickability and the dimmed look of
 * its border, icon and text.
 */
@Composable
private fun NoteActionCapsule(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    active: Boolean = true,
    onClick: () -> Unit
) {
    // A radius larger than half the capsule's height, so both ends draw as full semicircles.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(ThemeColor.surface, shape)
            .border(
                1.dp,
                ThemeColor.font.copy(alpha = if (active) 0.18f else 0.08f),
                shape
            )
            .clickable(enabled = active) { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is optional; the time capsule passes none.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (active) ThemeColor.font else ThemeColor.fontSecondary
            )
        }
        Text(
            text = text,
            color = if (active) ThemeColor.font else ThemeColor.fontSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Holds hour and minute for both ends in temporary state seeded once from the arguments. There is
 * no confirm button: each wheel change sets one value and reports all four through onConfirm at
 * once. Cancel and dismiss only close the sheet and do not undo values already reported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripPlanNoteTimePickerSheet(
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    onConfirm: (Int, Int, Int, Int) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    // Opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered without keys, so later argument changes do not reset the wheels while this sheet
    // is shown.
    var tempStartHour by remember { mutableStateOf(startHour) }
    var tempStartMinute by remember { mutableStateOf(startMinute) }
    var tempEndHour by remember { mutableStateOf(endHour) }
    var tempEndMinute by remember { mutableStateOf(endMinute) }

    ModalBottomSheet(
        onDismissRequest = { onDismiss() },
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Fixes the content at 44% of the available height, via equal min and max; 800dp
            // available gives 352dp.
            val targetHeight = maxHeight * 0.44f
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = targetHeight, max = targetHeight)
            ) {
                Spacer(Modifier.height(14.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                text = "设置时间",
                                color = ThemeColor.font,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "为地点补充更准确的到达时段。",
                                color = ThemeColor.fontt,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        // Clearing only blanks the caller's times; the sheet stays open.
                        Text(
                            text = "清除时间",
                            modifier = Modifier.clickable { onClear() },
                            color = ThemeColor.fontt,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // Fixed height shared by both cards, so the two wheel pairs line up.
                    Row(
                        modifier = Modifier.height(220.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each handler writes the temp value before calling onConfirm, so the call
                        // already carries the new value together with the other three current
                        // ones.
                        TripPlanTimePickerCard(
                            title = "开始",
                            hour = tempStartHour,
                            minute = tempStartMinute,
                            onHourChange = {
                                tempStartHour = it
                                onConfirm(tempStartHour, tempStartMinute, tempEndHour, tempEndMinute)
                            },
                            onMinuteChange = {
                                tempStartMinute = it
                                onConfirm(tempStartHour, tempStartMinute, tempEndHour, tempEndMinute)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                        Text(
                            text = "至",
                            modifier = Modifier.width(30.dp),
                            color = ThemeColor.fontt,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        TripPlanTimePickerCard(
                            title = "结束",
                            hour = tempEndHour,
                            minute = tempEndMinute,
                            onHourChange = {
                                tempEndHour = it
                                onConfirm(tempStartHour, tempStartMinute, tempEndHour, tempEndMinute)
                            },
                            onMinuteChange = {
                                tempEndMinute = it
                                onConfirm(tempStartHour, tempStartMinute, tempEndHour, tempEndMinute)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                    }
                }
                // The weighted spacer takes the remaining fixed height and pushes Cancel to the
                // bottom edge.
                Spacer(Modifier.weight(1f, fill = true))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only closes; times already sent through onConfirm stay set.
                    TextButton(onClick = onDismiss) {
                        Text(
                            text = "取消",
                            color = ThemeColor.fontt,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * A stateless card: the caller holds the selection and gets each change back through the two
 * callbacks.
 */
@Composable
private fun TripPlanTimePickerCard(
    title: String,
    hour: Int,
    minute: Int,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(ThemeColor.surface, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = title,
            color = ThemeColor.fontt,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Weighted so the wheels fill the card height left below the title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Hours 0 to 23 and minutes 0 to 59 match the ranges parseHourMinute accepts, so
            // seeded values always fall inside the wheels.
            IntWheelPicker(
                range = 0..23,
                selected = hour,
                onSelected = onHourChange,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                visibleCount = 5,
                itemTextSize = 18.sp,
                textColor = ThemeColor.fontt,
                selectedTextColor = ThemeColor.font,
                selectedFontWeight = FontWeight.Medium,
                dividerColor = ThemeColor.font.copy(alpha = 0.08f),
                selectedBackgroundRadius = 12.dp
            )
            IntWheelPicker(
                range = 0..59,
                selected = minute,
                onSelected = onMinuteChange,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                visibleCount = 5,
                itemTextSize = 18.sp,
                textColor = ThemeColor.fontt,
                selectedTextColor = ThemeColor.font,
                selectedFontWeight = FontWeight.Medium,
                dividerColor = ThemeColor.font.copy(alpha = 0.08f),
                selectedBackgroundRadius = 12.dp
            )
        }
    }
}

/**
 * Capsule text of the time range: "09:00-11:00", a single time when only one is set, or the prompt
 * when neither is.
 */
private fun noteTimeRangeDisplayText(startTime: String, endTime: String): String = when {
    // Uses isNotBlank, so whitespace-only counts as unset; "09:00" and "11:30" give "09:00-11:30".
    startTime.isNotBlank() && endTime.isNotBlank() -> "$startTime-$endTime"
    // Exactly one time is set here; "" and "18:00" give "18:00".
    startTime.isNotBlank() || endTime.isNotBlank() -> startTime.ifBlank { endTime }
    else -> "设置时间"
}

/**
 * "HH:mm" as hour and minute; blank or malformed text starts the wheels at 09:00.
 */
private fun parseHourMinute(text: String): Pair<Int, Int> {
    // Examples: "7:5" gives 7 and 5; "10" gives 10 and 0 because no minute part exists; "10:75"
    // gives 10 and 0; "25:00" fails the hour range and gives 9 and 0.
    val parts = text.trim().split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull()?.takeIf { it in 0..23 } ?: return 9 to 0
    return hour to (parts.getOrNull(1)?.toIntOrNull()?.takeIf { it in 0..59 } ?: 0)
}

/**
 * Zero-pads both parts (9 and 5 give "09:05"); Locale.US keeps ASCII digits whatever the device
 * locale.
 */
private fun formatHourMinute(hour: Int, minute: Int): String = String.format(Locale.US, "%02d:%02d", hour, minute)

/**
 * Stored note images may be relative paths; they load from the media host.
 */
private fun resolveNoteImageModel(url: String): Any = MediaUrlHelper.toAbsoluteUrl(url)
