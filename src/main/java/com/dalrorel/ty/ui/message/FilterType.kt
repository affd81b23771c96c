/*
 * Five fixed filter choices, each with a Chinese label matching its constant's meaning.
 */
package com.dalrorel.ty.ui.message

enum class FilterType(val label: String) {
    All("全部"), Success("成功"), Failed("失败"), Read("已读"), Unread("未读")
}
