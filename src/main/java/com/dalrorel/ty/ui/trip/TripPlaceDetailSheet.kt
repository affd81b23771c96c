/*
 * Shows one trip-plan place in a modal bottom sheet: a fixed header with the name and a close
 * control, a scrollable body with images, rating, category, distance, a collapsible introduction
 * and an info card, and a fixed navigation bar at the bottom. Two pieces of UI state, the
 * navigation picker flag and the intro expansion flag, are keyed on the place id, so showing a
 * different place resets both. The navigation button opens a second picker sheet, and choosing an
 * app there calls openTripPlaceNavigation and then closes the picker. Dismissing the main sheet
 * calls onBack.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import java.util.Locale

/**
 * sheetHeightFraction is clamped before use, and skipPartiallyExpanded goes straight to the sheet
 * state. With true, the sheet opens fully rather than stopping at a half-height state.
 */
@Composable
fun TripPlaceDetailScreen(
    place: TripPlanPlaceItem,
    onBack: () -> Unit,
    sheetHeightFraction: Float = 0.96f,
    skipPartiallyExpanded: Boolean = true
) {
    // The context is read here during composition because the picker's selection callback runs
    // later, outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
    // Keying on place.id means a new place starts with the picker closed, even when this
    // composable stays in the tree.
    val showNavPicker = remember(place.id) { mutableStateOf(false) }
    // This flag is also keyed on place.id, so a new place always starts with its intro collapsed.
    val descExpanded = remember(place.id) { mutableStateOf(false) }
    // The list is rebuilt only when the id or either image field changes, not on every
    // recomposition.
    val imageUrls = remember(place.id, place.imageUrl, place.imageUrls) {
        dedupeTripImageUrls(
            buildList {
                // The single imageUrl goes first, then each entry of imageUrls, all trimmed and
                // with blanks skipped. For example, " a.jpg " with ["a.jpg", " ", "b.jpg"] passes
                // ["a.jpg", "a.jpg", "b.jpg"] to dedupeTripImageUrls.
                place.imageUrl.trim().takeIf { it.isNotBlank() }?.let { add(it) }
                place.imageUrls.forEach { url ->
                    val value = url.trim()
                    if (value.isNotBlank()) add(value)
                }
            }
        )
    }
    // The AI snapshot is used unless it is blank, and a whitespace-only snapshot counts as blank.
    // Only then is note used, and the chosen text is trimmed.
    val introText = place.aiIntroSnapshot.ifBlank { place.note }.trim()
    val isIntroLong = introText.length > 120 || introText.contains("\n")
    // The check ignores case and surrounding whitespace, so " AI " also shows the AI chip.
    val isAiIntro = place.introSource.trim().lowercase(Locale.ROOT) == "ai"
    // Each Triple holds an icon, the main text and the trailing grey text, and rows appear in the
    // fixed order hours, address, phone. The hours row uses a label as main text and the hours as
    // trailing text, while the address row uses the distance as trailing text.
    val infoRows = buildList {
        if (place.businessHours.isNotBlank()) add(Triple(Icons.Outlined.AccessTime, "营业时间", place.businessHours))
        // detailAddress is preferred and address is the fallback, so at most one address row
        // appears.
        val detailAddress = place.detailAddress.ifBlank { place.address }.trim()
        if (detailAddress.isNotBlank()) add(Triple(Icons.Outlined.LocationOn, detailAddress, place.distanceText.trim()))
        if (place.phone.isNotBlank()) add(Triple(Icons.Outlined.Phone, place.phone, ""))
    }

    // Any dismissal of the sheet, such as a swipe down or a tap outside, goes through onBack.
    ModalBottomSheet(
        onDismissRequest = onBack,
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(sheetHeightFraction.coerceIn(0.5f, 0.96f))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This fixed leading space pushes the title in from the left edge, ahead of the
                // close control at the end of the row.
                Spacer(modifier = Modifier.width(52.dp))
                Text(
                    text = place.name.ifBlank { "地点详情" },
                    modifier = Modifier.weight(1f),
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                TextButtonLikeClose(onBack)
            }

            // weight(1f) gives the body only the height left after the header and the bottom bar,
            // so the navigation bar stays pinned while this part scrolls. The height is also
            // capped at 680dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(max = 680.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                TripPlaceDetailMediaBlock(imageUrls)

                Column(
                    modifier = Modifier.padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null rating, or one of zero or below, is hidden. Other ratings show
                        // one decimal place, so 4.25 displays as 4.3.
                        place.rating?.takeIf { it > 0 }?.let {
                            Text(
                                text = String.format("%.1f", it),
                                color = Color(0xFFE5A419),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Text(
                            text = place.category.ifBlank { "景点" },
                            color = ThemeColor.font,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        if (place.distanceText.isNotBlank()) {
                            Text(
                                text = place.distanceText,
                                color = ThemeColor.fontt,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "地点介绍",
                            color = ThemeColor.font,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The chip is disabled so it only labels the intro and cannot be clicked.
                        // Disabled colors are set so it keeps the themed look.
                        if (isAiIntro) {
                            AssistChip(
                                onClick = {},
                                label = { Text("AI") },
                                enabled = false,
                                colors = AssistChipDefaults.assistChipColors(
                                    disabledContainerColor = ThemeColor.surface,
                                    disabledLabelColor = ThemeColor.fontt
                                ),
                                border = null
                            )
                        }
                    }
                    // With no intro text, only the heading remains and the toggle never appears.
                    if (introText.isNotBlank()) {
                        Text(
                            text = introText,
                            color = ThemeColor.font,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 21.sp,
                            maxLines = if (descExpanded.value) Int.MAX_VALUE else 6,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (isIntroLong) {
                            Button(
                                onClick = { descExpanded.value = !descExpanded.value },
                                shape = RoundedCornerShape(999.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = ThemeColor.font.copy(alpha = 0.08f),
                                    contentColor = ThemeColor.fontt
                                ),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                            ) {
                                Text(
                                    text = if (descExpanded.value) "收起" else "展开",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }

                // The rounded info card is left out entirely when there are no hours, address or
                // phone.
                if (infoRows.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = ThemeColor.surface.copy(alpha = 0.55f),
                                shape = RoundedCornerShape(16.dp)
                            )
                    ) {
                        infoRows.forEachIndexed { index, row ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 11.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Icon(
                                    imageVector = row.first,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = ThemeColor.font
                                )
                                Text(
                                    text = row.second,
                                    modifier = Modifier.weight(1f),
                                    color = ThemeColor.font,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                if (row.third.isNotBlank()) {
                                    Text(
                                        text = row.third,
                                        color = ThemeColor.fontt,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                            // A divider goes only between rows, never after the last one, and is
                            // inset 34dp so it starts past the icon column.
                            if (index < infoRows.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 34.dp),
                                    color = ThemeColor.font.copy(alpha = 0.08f)
                                )
                            }
                        }
                    }
                }
            }

            HorizontalDivider(color = ThemeColor.font.copy(alpha = 0.08f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // enabled is worked out once per composition. The click handler checks
                // canOpenNavigation again, and if it fails shows a warning instead of opening the
                // picker.
                val enabled = canOpenNavigation(place)
                Button(
                    onClick = {
                        if (!canOpenNavigation(place)) {
                            NotificationManager.showWarning("无法导航", "该地点暂无坐标")
                        } else {
                            showNavPicker.value = true
                        }
                    },
                    enabled = enabled,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = if (canOpenNavigation(place)) ThemeColor.accent else ThemeColor.fontt
                    )
                ) {
                    Text(text = "导航")
                }
            }
        }
    }

    // The picker is composed only while the flag is set. The first callback closes it, and the
    // second opens navigation in the chosen app and then closes it.
    if (showNavPicker.value) {
        TripPlaceNavigationAppPickerSheet(
            place,
            { showNavPicker.value = false },
            { app ->
                openTripPlaceNavigation(context, place, app)
                // The picker is cleared after the launch call, so it closes once the selected app
                // has been asked to navigate.
                showNavPicker.value = false
            }
        )
    }
}
