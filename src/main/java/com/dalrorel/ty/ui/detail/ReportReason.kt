/*
 * Pairs each of six report reasons with a numeric value from 1 to 6, a short Chinese title and a
 * longer description.
 */
package com.dalrorel.ty.ui.detail

internal enum class ReportReason(
    val value: Int,
    val title: String,
    val description: String
) {
    Spam(1, "垃圾信息", "包含垃圾广告、重复内容等"),
    Inappropriate(2, "不当内容", "涉及低俗、色情等内容"),
    Harassment(3, "骚扰", "针对个人的骚扰行为"),
    Violence(4, "暴力", "包含暴力或血腥内容"),
    Fake(5, "虚假信息", "包含虚假或误导信息"),
    Other(6, "其他", "其他原因")
}
