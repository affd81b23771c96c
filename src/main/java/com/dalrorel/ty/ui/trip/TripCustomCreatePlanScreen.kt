/*
 * Renders a stateless two-step form for a custom trip plan: a destination search field with live
 * search feedback, then, once a place is chosen, a duration row and a submit bar pinned to the
 * bottom. The caller owns all state and passes it in as parameters, and every user action leaves
 * through a callback. The caller must recompose the screen with new values for the keyword,
 * results, selection, duration and submitting flag to change. Typing goes out through
 * onDestinationKeywordChange, and tapping a result goes out through onSelectDestination. The later
 * sections appear only when both poi and confirmedDestinationName mark a selection.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * The parameters fall into the destination step (keyword, confirmed name, poi, results,
 * isSearching) and the duration and submit step. durationSummary and submitTitle are drawn exactly
 * as given, so the caller formats that text, including the prompt shown before a duration exists.
 */
@Composable
fun TripCustomCreatePlanScreen(
    destinationKeyword: String,
    confirmedDestinationName: String,
    onDestinationKeywordChange: (String) -> Unit,
    poi: LocationPOI?,
    results: List<LocationPOI>,
    isSearching: Boolean,
    isDurationSet: Boolean,
    durationSummary: String,
    submitTitle: String,
    isSubmitting: Boolean,
    focusRequester: FocusRequester,
    onDestinationFocusChanged: (Boolean) -> Unit,
    onSelectDestination: (LocationPOI) -> Unit,
    onOpenDurationSettings: () -> Unit,
    onSubmit: () -> Unit
) {
    // A selection counts only when both a POI object and a non-blank confirmed name are present.
    // For example, a non-null poi with a name of "  " gives false, which hides both the duration
    // step and the submit bar.
    val hasSelectedPoi = poi != null && confirmedDestinationName.isNotBlank()
    // isDurationSet alone cannot enable submission, because without a selection the bar holding
    // the button is not composed at all.
    val canSubmit = hasSelectedPoi && isDurationSet

    Box(modifier = Modifier.fillMaxSize()) {
        // The 120.dp bottom padding used while a selection exists leaves room for the submit bar
        // that the Box overlays at the bottom. Without it, the duration row could end up
        // underneath the bar. Otherwise only 24.dp is kept.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(bottom = if (hasSelectedPoi) 120.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "你想去哪里？",
                    color = ThemeColor.font,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black
                )

                // The corner radius of 999.dp is far more than half the 62.dp height, so the shape
                // clamps to fully rounded ends.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .background(ThemeColor.surface.copy(alpha = 0.95f), RoundedCornerShape(999.dp))
                        .border(1.dp, Color.Black.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = ThemeColor.font.copy(alpha = 0.84f)
                    )
                    // The field is fully controlled: it shows destinationKeyword and forwards each
                    // edit, so the visible text changes only after the caller passes the new value
                    // back. Focus is driven by the shared FocusRequester, and every focus change
                    // is reported back as a plain boolean.
                    BasicTextField(
                        value = destinationKeyword,
                        onValueChange = onDestinationKeywordChange,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onFocusChanged { state -> onDestinationFocusChanged(state.isFocused) },
                        textStyle = TextStyle(
                            color = ThemeColor.font,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // isBlank treats whitespace-only input as empty, so the
                                // placeholder stays visible until a non-space character is typed.
                                if (destinationKeyword.isBlank()) {
                                    Text(
                                        text = "请输入目的地",
                                        color = ThemeColor.fontt,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                // The inner text field has to be invoked inside decorationBox,
                                // otherwise the editable text is never drawn. It is placed after
                                // the placeholder, so it draws on top of it.
                                innerTextField()
                            }
                        }
                    )
                }

                // A confirmed name replaces all search feedback, so results stay hidden even if
                // the keyword is still non-blank. With a blank keyword and no confirmed name,
                // nothing is shown under the field.
                if (confirmedDestinationName.isNotBlank()) {
                    Text(
                        text = "已选择：${confirmedDestinationName}",
                        color = ThemeColor.fontt.copy(alpha = 0.84f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                } else if (destinationKeyword.isNotBlank()) {
                    // The order of these branches matters: isSearching is tested first, so during
                    // a search the loading row shows instead of stale results or the not-found
                    // text.
                    when {
                        isSearching -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TyLoadingIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = ThemeColor.accent,
                                    strokeWidth = 2.dp
                                )
                                Text(
                                    text = "正在搜索目的地",
                                    color = ThemeColor.fontt,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // This branch is reached only when no search is running and the list is
                        // empty. For example, keyword "abc" with isSearching false and results []
                        // shows the not-found line.
                        results.isEmpty() -> {
                            Text(
                                text = "未找到相关目的地",
                                color = ThemeColor.fontt,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        else -> {
                            Column(
                                modifier = Modifier.verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Every result is rendered eagerly inside a vertically scrollable
                                // Column, so a long list scrolls within the remaining height.
                                results.forEach { item ->
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(ThemeColor.surface.copy(alpha = 0.95f), RoundedCornerShape(16.dp))
                                            .border(1.dp, Color.Black.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                                            .clickable { onSelectDestination(item) }
                                            .padding(horizontal = 14.dp, vertical = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        Text(
                                            text = item.name,
                                            color = ThemeColor.font,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                        // A null address and a whitespace-only address both become
                                        // an empty string, so the second line is left out. For
                                        // example, " " trims to "" and is skipped, while " Main St
                                        // " is shown as "Main St".
                                        val address = item.address?.trim().orEmpty()
                                        if (address.isNotBlank()) {
                                            Text(
                                                text = address,
                                                color = ThemeColor.fontt.copy(alpha = 0.84f),
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The duration step is gated by the same selection rule as the submit bar.
            // isDurationSet only chooses the summary colour and the trailing label, while
            // durationSummary is displayed in both states.
            if (hasSelectedPoi) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "你想去多久？",
                        color = ThemeColor.font,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black
                    )

                    // clickable comes before padding in the chain, so the whole pill, including
                    // its padded edges, is the tap target for onOpenDurationSettings.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(62.dp)
                            .background(ThemeColor.surface.copy(alpha = 0.95f), RoundedCornerShape(999.dp))
                            .border(1.dp, Color.Black.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
                            .clickable(onClick = onOpenDurationSettings)
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.DateRange,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = ThemeColor.font
                        )
                        Text(
                            text = durationSummary,
                            color = if (isDurationSet) ThemeColor.font else ThemeColor.fontt.copy(alpha = 0.75f),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // The trailing label switches between wording for changing an existing
                        // duration and wording for choosing one, based on isDurationSet.
                        Text(
                            text = if (isDurationSet) "修改" else "选择",
                            color = ThemeColor.fontt.copy(alpha = 0.8f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The weighted spacer takes up the remaining height of the full-size Column, so the
            // sections stay packed at the top.
            Spacer(modifier = Modifier.weight(1f))
        }

        // The bar is declared after the Column inside the Box, so it is drawn over it and aligned
        // to the bottom edge. navigationBarsPadding lifts the button above the system navigation
        // bar, and the shopBg background hides any content scrolled beneath it.
        if (hasSelectedPoi) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(ThemeColor.shopBg)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The button is disabled while a duration is unset or a submission is running. A
                // second tap therefore cannot call onSubmit again until the caller clears
                // isSubmitting.
                Button(
                    onClick = onSubmit,
                    enabled = canSubmit && !isSubmitting,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeColor.font,
                        contentColor = ThemeColor.fonts,
                        disabledContainerColor = ThemeColor.surface,
                        disabledContentColor = ThemeColor.fontt
                    )
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spinner sits beside the title only while submitting, which is also
                        // when the button is disabled.
                        if (isSubmitting) {
                            TyLoadingIndicator(
                                modifier = Modifier.size(18.dp),
                                color = ThemeColor.fonts,
                                strokeWidth = 2.dp
                            )
                        }
                        // No colour is given here, so the text takes the button's content colour,
                        // which switches between fonts and fontt with the enabled state.
                        Text(
                            text = submitTitle,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}
