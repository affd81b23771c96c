/*
 * A fixed set of group report reasons, each holding a short title and a one-line description.
 */
package com.dalrorel.ty.ui.message

internal enum class GroupReportReason(
    val title: String,
    val description: String
) {
    Spam("垃圾信息", "包含垃圾广告、重复内容等"),
    Inappropriate("不当内容", "包含色情、暴力等不当内容"),
    Harassment("骚扰", "恶意骚扰、威胁他人"),
    Violence("暴力", "包含暴力、血腥内容"),
    Fake("虚假信息", "传播虚假、误导性信息"),
    Other("其他", "其他违规行为")
}
