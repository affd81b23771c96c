/*
 * Shortcut from a nullable string to AvatarUrlHelper.optimized, always with its default baseUrl.
 */
@file:JvmName("AvatarUrlHelperKt")

package com.dalrorel.ty.utils

fun String?.asAvatarUrl(sizePx: Int = 200): String = AvatarUrlHelper.optimized(this, sizePx)
