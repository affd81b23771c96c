/*
 * Sorts ChatMessageUi entries oldest first by comparing their timeSeconds values with
 * compareValues.
 */
package com.dalrorel.ty.viewmodel

class ChatDetailViewModelHandleIncomingWsMessageComparator : Comparator<ChatMessageUi> {
    override fun compare(o1: ChatMessageUi, o2: ChatMessageUi): Int = compareValues(o1.timeSeconds, o2.timeSeconds)
}
