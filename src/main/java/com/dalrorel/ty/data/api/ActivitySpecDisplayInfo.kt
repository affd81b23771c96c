/*
 * Bundles one activity spec's kind, texts and limits for display; for example, title " A " with a
 * blank subtitle summarizes to "A".
 */
package com.dalrorel.ty.data.api

data class ActivitySpecDisplayInfo(
    val kind: ActivitySpecKind,
    val title: String,
    val subtitle: String,
    val rawName: String,
    val note: String,
    val meta: ActivitySpecMeta,
) {
    /** 标题与副标题去除首尾空白后拼接的单行摘要，空项跳过。 */
    fun getSummaryText(): String = listOf(title, subtitle)
        .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
        .joinToString(" · ")
}
