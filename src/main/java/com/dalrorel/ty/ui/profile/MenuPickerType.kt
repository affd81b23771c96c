/*
 * Names the three kinds of picker menu: height, profession and tags.
 */
package com.dalrorel.ty.ui.profile

internal enum class MenuPickerType { Height, Profession, Tags }
