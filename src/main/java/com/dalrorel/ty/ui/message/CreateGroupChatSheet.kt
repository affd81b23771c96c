/*
 * Shows a modal bottom sheet where the user enters a group name and an optional description, then
 * creates a group chat through the application's API service. CreateGroupChatSheet keeps the two
 * texts, a busy flag and an error message in remembered state. The header's create action checks
 * the lengths and launches the request on the composition's coroutine scope. On success it shows a
 * notification, passes the new chat's id and title to onCreated, then calls onDismiss; a failure
 * or exception only sets the error text shown below the inputs. TagStyleTextField is the rounded
 * input box used for both fields.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager

import kotlinx.coroutines.launch

/**
 * The sheet has no visibility flag of its own, so it stays on screen until the caller stops
 * composing it. onDismiss is reached from a dismiss request, from the cancel text, and after a
 * successful create.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupChatSheet(
    onDismiss: () -> Unit,
    onCreated: (chatId: Long, title: String) -> Unit
) {
    // Read from the application object on each recomposition, not held in state.
    val apiService = DalrorelApplication.apiService
    // Tied to this composition, so an in-flight request is cancelled if the sheet leaves
    // composition; the finally block still runs then.
    val scope = rememberCoroutineScope()
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focusManager = LocalFocusManager.current

    // These values survive recomposition but not a configuration change, because they use remember
    // rather than rememberSaveable.
    var groupName by remember { mutableStateOf("") }
    var groupDescription by remember { mutableStateOf("") }
    // While true, canCreate is false, which disables the create click and blocks a second request.
    var isCreating by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Caps the content at 90% of the available height, so 800dp allows 720dp; taller
            // content scrolls inside verticalScroll.
            val maxSheetHeight = maxHeight * 0.9f
            val sheetModifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .verticalScroll(rememberScrollState())
                .background(ThemeColor.bg)

            // A name of only spaces counts as blank and keeps the button disabled. Lengths are not
            // checked here, so an over-long name still enables the button and the error appears
            // only on click.
            val canCreate = !isCreating && groupName.isNotBlank()

            Column(
                modifier = sheetModifier
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Cancel calls onDismiss directly, the same callback used for a swipe or an
                    // outside tap.
                    Text(
                        text = "取消",
                        modifier = Modifier.clickable(onClick = onDismiss),
                        color = ThemeColor.fontSecondary,
                        fontSize = 14.sp
                    )

                    // weight(1f) gives the title all the width left between the two side texts,
                    // and TextAlign.Center centres it within that span.
                    Text(
                        text = "创建群聊",
                        modifier = Modifier.weight(1f),
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )

                    // The label changes while a request is running; its colour follows canCreate.
                    Text(
                        text = if (isCreating) "创建中..." else "创建",
                        modifier = Modifier.clickable(
                            enabled = canCreate,
                            onClick = {
                                // 群名称字数校验
                                if (groupName.length > 20) {
                                    // length counts UTF-16 chars, so a 21-char name stops here. No
                                    // request is sent and isCreating stays false, so the user can
                                    // edit the name and try again.
                                    errorMessage = "群名称不能超过20个字符"
                                    return@clickable
                                }
                                // 群介绍字数校验
                                if (groupDescription.length > 200) {
                                    // This limit applies only to the typed text. The default
                                    // description is built after this check and is never measured.
                                    errorMessage = "群介绍不能超过200个字符"
                                    return@clickable
                                }

                                isCreating = true
                                errorMessage = null
                                scope.launch {
                                    try {
                                        // A blank description is replaced by a fixed prefix
                                        // followed by the group name, so the request always
                                        // carries a non-blank description.
                                        val actualDescription = if (groupDescription.isBlank()) "欢迎加入${groupName}" else groupDescription
                                        // The name is sent exactly as typed, with no trimming.
                                        val response = apiService.createGroupChat(groupName, actualDescription)
                                        // Success needs both the flag and a non-null payload; a
                                        // success flag with null data falls through to the error
                                        // branch.
                                        if (response.isSuccess && response.data != null) {
                                            // Copied into a local so id and title are read from
                                            // one value already known to be non-null.
                                            val data = response.data
                                            // 使用 NotificationManager 显示创建成功通知
                                            NotificationManager.showSuccess(
                                                title = "创建成功",
                                                message = "群聊已创建"
                                            )
                                            // onCreated runs before onDismiss, so the caller
                                            // receives the new chat before it is asked to close
                                            // the sheet.
                                            onCreated(data.id, data.title)
                                            onDismiss()
                                        } else {
                                            // Shows the server's message, or a generic failure
                                            // text if it is null.
                                            errorMessage = response.message ?: "创建失败"
                                        }
                                    } catch (e: Exception) {
                                        // Any exception, including cancellation, is turned into
                                        // the error text, with the same generic fallback when its
                                        // message is null.
                                        errorMessage = e.message ?: "创建失败"
                                    } finally {
                                        // Runs after success, failure and cancellation alike,
                                        // which re-enables the create action.
                                        isCreating = false
                                    }
                                }
                            }
                        ),
                        color = if (canCreate) ThemeColor.accent else ThemeColor.fontSecondary,
                        fontSize = 14.sp
                    )
                }

                // Name section: a label above a single-line field.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "群名称",
                        color = ThemeColor.font,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // Single-line field whose Done key clears focus, which dismisses the keyboard.
                    TagStyleTextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        placeholder = "请输入群名称...",
                        singleLine = true,
                        onDone = { focusManager.clearFocus() }
                    )
                }

                // 群描述输入框（选填）
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Label row that places the optional marker after the description label,
                    // separated by 6dp.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "群介绍",
                            color = ThemeColor.font,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "选填",
                            color = ThemeColor.fontSecondary,
                            fontSize = 12.sp
                        )
                    }

                    // Multi-line field shown with 4 to 6 visible lines. It passes no onDone, so
                    // its IME action stays Default.
                    TagStyleTextField(
                        value = groupDescription,
                        onValueChange = { groupDescription = it },
                        placeholder = "描述群聊的目的、主题等...",
                        singleLine = false,
                        minLines = 4,
                        maxLines = 6
                    )
                }

                // 错误消息
                errorMessage?.takeIf { it.isNotBlank() }?.let {
                    // Shown only for a non-blank message. It is cleared at the start of each
                    // request attempt, but a length error stays visible until the next click.
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFF3B30).copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Color(0xFFFF3B30),
                        fontSize = 12.sp
                    )
                }

                // Adds at least 12dp of space below the last item, on top of the navigation bar
                // padding.
                Spacer(modifier = Modifier.heightIn(min = 12.dp))
            }
        }
    }
}

/**
 * Shared input box. maxLines defaults to 1 for single-line and 6 otherwise, and the minimum height
 * is 44dp or 96dp to match.
 */
@Composable
private fun TagStyleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 6,
    onDone: (() -> Unit)? = null
) {
    // The Box draws the rounded background and the faint border, and its padding keeps the text
    // away from the edges. BasicTextField draws none of this itself.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 44.dp else 96.dp)
            .background(ThemeColor.surface, RoundedCornerShape(12.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // ImeAction.Done is requested only for single-line fields. onDone runs only when the
        // keyboard sends Done, and it does nothing if no callback was passed.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            textStyle = TextStyle(
                color = ThemeColor.font,
                fontSize = 14.sp
            ),
            keyboardOptions = KeyboardOptions(
                imeAction = if (singleLine) ImeAction.Done else ImeAction.Default
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    onDone?.invoke()
                }
            ),
            cursorBrush = SolidColor(ThemeColor.primary),
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // The placeholder shows only for an empty value; a single space hides it. It
                    // is drawn before innerTextField in the same area, so the two overlap and the
                    // cursor sits over the placeholder.
                    Text(
                        text = placeholder,
                        color = ThemeColor.fontSecondary,
                        fontSize = 14.sp
                    )
                }
                innerTextField()
            }
        )
    }
}
