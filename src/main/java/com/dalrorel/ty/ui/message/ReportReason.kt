/*
 * Lists report categories, each with a numeric ctype, a Chinese title and a description.
 */
package com.dalrorel.ty.ui.message

/**
 * The ctype values run from 1 to 6 in declaration order, so each equals its ordinal plus one.
 */
internal enum class ReportReason(val ctype: Int, val title: String, val description: String) {
    Spam(1, "垃圾信息", "包含垃圾广告、重复内容等"),
    Inappropriate(2, "不当内容", "包含色情、暴力等不当内容"),
    Harassment(3, "骚扰", "恶意骚扰、威胁他人"),
    Violence(4, "暴力", "包含暴力、血腥内容"),
    Fake(5, "虚假信息", "传播虚假、误导性信息"),
    Other(6, "其他", "其他违规行为"),
}
