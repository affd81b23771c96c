package com.dalrorel.ty.ui.active

/** 拼团快照：文本与时间 */
internal data class ActiveGroupSnapshot(
    val text: String,
    val time: String
)
