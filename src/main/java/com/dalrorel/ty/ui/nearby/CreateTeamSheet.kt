/*
 * Builds a modal bottom sheet where the user picks or types a team title, writes a description and
 * chooses an expiry of 1 to 48 hours, then passes those three values to the caller's onSubmit. All
 * form input lives in remembered Compose state, so the chips, the custom title field and the
 * publish button read and write the same title variable. A preset chip copies its label into
 * title, while the custom chip clears it and reveals a text field that edits it directly. A tips
 * card appears on first use, driven by a boolean in SharedPreferences that is read once when the
 * sheet is composed and written only when the card is closed.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.delay

/**
 * Name of the private SharedPreferences file used by both the read and the write helper at the end
 * of this file; both must use the same name or the seen flag is lost.
 */
private const val CREATE_TEAM_PREFS = "create_team_prefs"
/**
 * Boolean key in that file; a missing key means the tips have not been seen, because the reader
 * defaults to false.
 */
private const val KEY_HAS_SEEN_TIPS = "hasSeenCreateTeamTips"

/**
 * Only reports dismissal and submission to the caller and does not close itself after onSubmit, so
 * the caller decides whether publishing also hides the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateTeamSheet(
    onDismiss: () -> Unit,
    onSubmit: (title: String, description: String, expiresInHours: Int) -> Unit
) {
    // Team title sent on publish: set by a preset chip, cleared by deselecting a preset or
    // choosing custom, or typed in the custom field. Publish is enabled only while it is not
    // blank.
    var title by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // Expiry in whole hours, starting at 12 and held in 1..48 by the slider below.
    var hours by remember { mutableStateOf(12) }
    // Starts false even on first use; the launched effect turns it on after a short delay.
    var showTips by remember { mutableStateOf(false) }

    // Becomes true when the custom chip is tapped and stays true until a preset chip is chosen,
    // which is the only place it is reset.
    var customSelected by remember { mutableStateOf(false) }
    // Label of the selected preset chip, or null when none is selected. Chips compare against it
    // by string equality, so each preset label must be unique for only one chip to light up.
    var activity by remember { mutableStateOf<String?>(null) }

    // Used only to reach the SharedPreferences that hold the tips flag.
    val context = LocalContext.current
    // Lets the custom title field hide the keyboard when Done is pressed.
    val focusManager = LocalFocusManager.current

    // Preset activity labels shown as chips in this order; a chosen label becomes the title
    // exactly as written.
    val preseted = listOf(
        "找搭子", "自驾游", "下午茶", "打篮球", "羽毛球", "踢足球", "轰趴", "团购", "充电", "特友聚餐", "看电影", "喝咖啡", "逛街", "唱K"
    )

    // 首次展示小贴士
    val shouldShowTips = remember { !hasSeenCreateTeamTips(context) }
    // Keyed on a value fixed by remember, so the effect runs once each time the sheet enters
    // composition. If the prefs say the tips were seen, it does nothing.
    LaunchedEffect(shouldShowTips) {
        if (shouldShowTips) {
            // Waits 300 ms before showing the card; if the sheet leaves composition first, the
            // coroutine is cancelled and the card never appears.
            delay(300)
            showTips = true
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    // Swiping it down or tapping outside calls onDismiss, just like the close icon.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // For example, with 800.dp of available height the column grows to at most 720.dp and
            // scrolls past that.
            val scrollMax = maxHeight * 0.9f

            // 底部弹出层的滚动容器：最大高度为可用高度的 90%
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = scrollMax)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 34.dp)
                    // Avoid overlapping the home indicator/system gesture area at the bottom.
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "close",
                            tint = ThemeColor.font
                        )
                    }
                    // Weight 1 gives the title all the width left between the close icon and the
                    // publish text, so the centred text sits in the middle of the header.
                    Text(
                        text = "发起组队",
                        color = ThemeColor.font,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    // Acts as the publish button. Its colour and clickability both follow
                    // title.isNotBlank(), so a title of only spaces stays grey and cannot be
                    // tapped.
                    Text(
                        text = "发布",
                        color = if (title.isNotBlank()) ThemeColor.accent else ThemeColor.fontSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(enabled = title.isNotBlank()) {
                                // Passes the current state as it is; title and description are not
                                // trimmed, and the form state is not reset here.
                                onSubmit(title, desc, hours)
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }

                // Dismissing the whole sheet while the card is showing does not record it as seen,
                // so it appears again next time; only the card's own close button writes the flag.
                if (showTips) {
                    CreateTeamTipsCard(
                        onClose = {
                            showTips = false
                            setHasSeenCreateTeamTips(context, true)
                        }
                    )
                }

                // 活动类型
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping the selected preset again deselects it and clears the title. Tapping
                    // another preset switches the selection, leaves custom mode and replaces the
                    // title, discarding any typed custom text.
                    preseted.forEach { t ->
                       ActivityChip(
                           title = t,
                           selected = activity == t,
                           onClick = {
                               // 预设与自定义互斥逻辑
                               if (activity == t) {
                                   activity = null
                                   title = ""
                               } else {
                                   activity = t
                                   customSelected = false
                                   title = t
                               }
                           }
                       )
                    }
                    // Not a toggle: tapping it always enters custom mode, drops any preset
                    // selection and empties the title, even when custom was already active and
                    // text had been typed.
                    ActivityChip(
                        title = "自定义",
                        selected = customSelected,
                        onClick = {
                            customSelected = true
                            activity = null
                            title = ""
                        }
                    )
                }

                // 自定义输入框：默认隐藏，仅在选择"自定义"后显示
                if (customSelected) {
                    // Edits the same title the chips set, so text typed here is what publish
                    // sends. Done on the keyboard only clears focus and does not submit.
                    CreateTeamTextField(
                        value = title,
                        onValueChange = { title = it },
                        placeholder = "输入组队标题...",
                        singleLine = true,
                        onImeDone = {
                            focusManager.clearFocus()
                        }
                    )
                }

                // 描述
                CreateTeamTextField(
                    value = desc,
                    onValueChange = { desc = it },
                    placeholder = "描述组队详情、目的、要求等...",
                    singleLine = false,
                    minLines = 3,
                    maxLines = 6
                )

                // Expiration
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(
                            text = "过期时间",
                            color = ThemeColor.font,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.width(6.dp))
                        // Shows the raw hour count; the label on the right groups the same value
                        // into a coarse duration category through getExpirationText.
                        Text(
                            text = "${hours}小时",
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp
                        )
                       // This weight-1 spacer pushes the calendar icon and the category label to
                       // the right edge of the row.
                       Spacer(Modifier.weight(1f))
                        Icon(
                            imageVector = Icons.Filled.CalendarToday,
                            contentDescription = null,
                            tint = ThemeColor.fontSecondary,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = getExpirationText(hours),
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp
                        )
                    }

                    // With range 1..48 and 46 steps there are 48 positions, one per whole hour (1,
                    // 2, … 48), so the thumb snaps to hour marks before toInt() stores the value.
                    Slider(
                        value = hours.toFloat(),
                        onValueChange = { hours = it.toInt() },
                        valueRange = 1f..48f,
                        steps = 46,
                        colors = SliderDefaults.colors(
                            thumbColor = ThemeColor.accent,
                            activeTrackColor = ThemeColor.accent,
                            activeTickColor = ThemeColor.accent,
                            inactiveTrackColor = ThemeColor.fontSecondary.copy(alpha = 0.3f),
                            inactiveTickColor = ThemeColor.fontSecondary.copy(alpha = 0.3f)
                        )
                    )

                    // Fixed end labels under the slider. They are plain text and do not follow
                    // valueRange, so they must be edited by hand if the range changes.
                    Row(
                       horizontalArrangement = Arrangement.Start,
                       verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "1小时",
                            color = ThemeColor.fontSecondary,
                            fontSize = 11.sp
                        )
                     // Pushes the maximum label to the right so the two labels line up with the
                     // slider's ends.
                     Spacer(Modifier.weight(1f))
                       Text(
                           text = "48小时",
                           color = ThemeColor.fontSecondary,
                           fontSize = 11.sp
                       )
                    }
                }
            }
        }
    }
}

/**
 * Selection state comes from the caller and a tap only forwards to onClick, so the caller owns all
 * selection logic, including the preset/custom exclusivity.
 */
@Composable
fun ActivityChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) ThemeColor.accent else ThemeColor.surface
    val fg = if (selected) ThemeColor.fonts else ThemeColor.font
    // The border is the same faint outline in both states; only the fill, text colour, font weight
    // and scale change on selection.
    val border = ThemeColor.font.copy(alpha = 0.08f)

    // 轻微放大动效
    val scale by animateFloatAsState(targetValue = if (selected) 1.05f else 1.0f, label = "activityChipScale")

    // scale comes first in the chain, so the background and border grow with the text when drawn.
    // Scaling does not change the measured size, so a selected chip can draw slightly into its
    // 8.dp gap.
    Text(
        text = title,
        color = fg,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .scale(scale)
            .background(bg, RoundedCornerShape(16.dp))
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )
}

// 小贴士卡片
@Composable
private fun CreateTeamTipsCard(onClose: () -> Unit) {
    // Tinted card whose only interactive part is the close button. It does not hide itself; the
    // caller's onClose must clear the flag that shows it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.accent.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColor.accent.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            tint = ThemeColor.accent,
            modifier = Modifier.size(20.dp)
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("温馨提示", color = ThemeColor.font, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("发起组队后会自动创建群聊，方便成员交流", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        // Shrunk to 28.dp so it fits the card row; tapping it runs onClose.
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "close",
                tint = ThemeColor.fontSecondary
            )
        }
    }
}

// 统一样式的输入框，内容为空时显示占位文字
@Composable
private fun CreateTeamTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 6,
    onImeDone: (() -> Unit)? = null
) {
    // Minimum height is 44.dp for single-line fields and 90.dp for multi-line ones, so empty boxes
    // keep a steady size before any text is typed.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 44.dp else 90.dp)
            .background(ThemeColor.surface, RoundedCornerShape(12.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Fully controlled: it shows only the value passed in, so the caller must write
        // onValueChange back into state or typing has no effect. Single-line fields get a Done key
        // that calls onImeDone if one is given; multi-line fields use the default action.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(
                imeAction = if (singleLine) ImeAction.Done else ImeAction.Default
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    onImeDone?.invoke()
                }
            ),
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            cursorBrush = SolidColor(ThemeColor.primary),
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // Drawn only when the value is empty, so a single space hides the placeholder
                    // even though publish stays disabled for a blank title.
                    Text(
                        placeholder,
                        color = ThemeColor.fontSecondary,
                        fontSize = 14.sp
                    )
                }
                innerTextField()
            }
        )
    }
}

/**
 * Maps hours to a duration label using upper bounds checked in order: 1–6 short, 7–12 half day,
 * 13–24 one day, above 24 long. For example, 12 gives the half-day label and 13 the one-day label.
 */
private fun getExpirationText(expiresIn: Int): String {
    return when {
       expiresIn <= 6 -> "短时间活动"
        expiresIn <= 12 -> "半天的活动"
        expiresIn <= 24 -> "一天的活动"
        else -> "长期活动"
    }
}

/**
 * Reads the flag on the calling thread; a missing key counts as not seen.
 */
private fun hasSeenCreateTeamTips(context: Context): Boolean {
    return context.getSharedPreferences(CREATE_TEAM_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_HAS_SEEN_TIPS, false)
}

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * later read in the same process already sees the new value.
 */
private fun setHasSeenCreateTeamTips(context: Context, seen: Boolean) {
    context.getSharedPreferences(CREATE_TEAM_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_HAS_SEEN_TIPS, seen)
        .apply()
}
