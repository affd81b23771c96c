/*
 * A full-height bottom sheet where the user previews a wrap design bitmap, edits a title and
 * description, sees the target car model, and publishes. Title and description are local state in
 * WrapSharePreviewSheet. A LaunchedEffect seeds the title, the user's edits flow back through
 * WrapTextField callbacks, and the publish button hands both strings to onSubmit. The caller owns
 * the submitting flag and the sheet's visibility: the sheet reports dismissal through onDismiss
 * but never removes itself. WrapTextField is the shared input box, drawing its own placeholder and
 * a focus-dependent border.
 */
package com.dalrorel.ty.ui.wrap

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * A null bitmap just omits the preview section. While submitting is true, the publish button is
 * disabled and its label and colour change. onSubmit receives the strings exactly as typed, with
 * no trimming and no emptiness check here.
 */
@Composable
fun WrapSharePreviewSheet(
    bitmap: Bitmap?,
    modelName: String,
    defaultTitle: String? = null,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (title: String, description: String) -> Unit,
) {
    // Survives recomposition but not removal of the sheet from composition. The effect below
    // overwrites it whenever its keys change, discarding any title the user had typed.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Runs after the first composition and again whenever defaultTitle or modelName changes.
    // Example: a defaultTitle of "  " trims to empty, so a modelName of "X" yields the model-based
    // fallback containing X. A blank modelName yields the generic fallback without a model.
    LaunchedEffect(defaultTitle, modelName) {
        title = defaultTitle?.trim().orEmpty().ifEmpty {
            if (modelName.isNotBlank()) "我的${modelName}贴膜设计" else "我的贴膜设计"
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val shopBg = ThemeColor.shopBg
    // Swipe-down and scrim taps call onDismiss, the same callback as the close button. The caller
    // must stop composing this sheet for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = shopBg,
    ) {
        // navigationBarsPadding keeps the bottom of the content clear of the system navigation
        // bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // 顶部栏：左侧关闭，标题居中，右侧发布
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // Pinned to the start edge with zero content padding, so it sits flush with the
                // bar's 16dp inset.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterStart),
                    contentPadding = PaddingValues(0.dp),
                ) {
                }
                Text(
                    "分享设计",
                    modifier = Modifier.align(Alignment.Center),
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Reads title and description at click time, so the latest edits are sent.
                // Disabling it while submitting makes taps during an in-flight publish do nothing.
                TextButton(
                    onClick = { onSubmit(title, description) },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    enabled = !submitting,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Label and colour both derive from submitting, so the button's look always
                    // matches its enabled state.
                    Text(
                        if (submitting) "发布中..." else "发布",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (submitting) ThemeColor.fontSecondary else ThemeColor.accent,
                    )
                }
            }

            // Only this body scrolls; the top bar above stays fixed. Sections are separated by
            // 24dp via spacedBy.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // 图片预览
                if (bitmap != null) {
                    // Fixed 320dp height, with Image's default Fit scaling keeping the bitmap's
                    // aspect ratio inside that box. clip comes before background, so the surface
                    // fill behind letterboxed areas also gets rounded corners.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(320.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(ThemeColor.surface),
                    )
                }

                // 标题输入
                WrapTextField(
                    value = title,
                    onValueChange = { title = it },
                    placeholder = defaultTitle?.takeIf { it.isNotBlank() }
                        ?: "我的${modelName}贴膜设计",
                    minLines = 1,
                )

                // 描述输入
                WrapTextField(
                    value = description,
                    onValueChange = { description = it },
                    placeholder = "分享你的设计灵感...",
                    minLines = 3,
                )

                // 适用车型卡片
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColor.surface)
                        .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 40dp circle filled with the accent colour at 15% alpha, centring a 16dp
                    // icon.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(ThemeColor.accent.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_publish_image),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                    // Label stacked over the model name.
                    Column {
                        Text("适用车型", fontSize = 12.sp, color = ThemeColor.fontt)
                        // modelName is shown as given; a blank name leaves this line empty while
                        // the label stays.
                        Text(
                            modelName,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = ThemeColor.font,
                        )
                    }
                }

                // 底部提示：info icon + accent低alpha背景
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ThemeColor.accent.copy(alpha = 0.08f))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative, so contentDescription is null and screen readers rely on the
                    // text beside it.
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeColor.accent,
                    )
                    Text(
                        "分享后其他车主可以查看和下载你的设计作品",
                        fontSize = 13.sp,
                        color = ThemeColor.fontt,
                    )
                }
            }
        }
    }
}

/**
 * The value is owned by the caller and updated through onValueChange. A minLines of 1 makes the
 * field single-line; any other value lets it wrap over multiple lines.
 */
@Composable
private fun WrapTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int = 1,
) {
    // Focus is tracked per field instance and switches the border between the accent colour and a
    // faint outline.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface)
            .border(
                width = 2.dp,
                color = if (focused) ThemeColor.accent else ThemeColor.font.copy(alpha = 0.08f),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Box supplies padding and border, so the decorationBox only layers the placeholder
        // under the text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused },
            textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
            singleLine = minLines == 1,
            decorationBox = { inner ->
                if (value.isBlank()) {
                    // The condition uses isBlank, so whitespace-only input such as "   " still
                    // shows the placeholder behind the spaces. The inner text is drawn after it,
                    // so any typed characters appear on top.
                    Text(placeholder, fontSize = 14.sp, color = ThemeColor.fontSecondary)
                }
                inner()
            },
        )
    }
}
