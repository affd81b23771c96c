package com.dalrorel.ty.ui.theme

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable

/**
 * The outlined text field colours of the address form (AddAddressScreen), from ThemeColor, for fields that would
 * otherwise take Material's scheme, which follows the system rather than the app's theme.
 */
@Composable
internal fun themeFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ThemeColor.font,
    unfocusedTextColor = ThemeColor.font,
    disabledTextColor = ThemeColor.fontSecondary,
    focusedContainerColor = ThemeColor.surface,
    unfocusedContainerColor = ThemeColor.surface,
    disabledContainerColor = ThemeColor.surface,
    focusedBorderColor = ThemeColor.font.copy(alpha = 0.08f),
    unfocusedBorderColor = ThemeColor.font.copy(alpha = 0.08f),
    disabledBorderColor = ThemeColor.font.copy(alpha = 0.08f),
    focusedPlaceholderColor = ThemeColor.fontSecondary,
    unfocusedPlaceholderColor = ThemeColor.fontSecondary,
    disabledPlaceholderColor = ThemeColor.fontSecondary,
    focusedLabelColor = ThemeColor.fontSecondary,
    unfocusedLabelColor = ThemeColor.fontSecondary,
    cursorColor = ThemeColor.font
)
