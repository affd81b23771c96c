package com.dalrorel.ty.ui.message

import com.dalrorel.ty.viewmodel.ChatMessageUi

import java.util.Comparator

/** 按 timeSeconds 倒序排列消息（新消息在前）。 */
internal fun compareByTimeThenDescending(): Comparator<ChatMessageUi> =
    Comparator { a, b -> b.timeSeconds.compareTo(a.timeSeconds) }
