package com.dalrorel.ty.ui.profile

/**
 * Selects which picker is shown: height, profession or tags.
 */
private enum class MenuPickerType { Height, Profession, Tags }
