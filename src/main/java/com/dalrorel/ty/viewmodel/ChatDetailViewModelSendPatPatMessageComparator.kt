/*
 * Orders ChatMessageUi items by ascending timeSeconds, with equal times comparing as zero.
 */
package com.dalrorel.ty.viewmodel

class ChatDetailViewModelSendPatPatMessageComparator : Comparator<ChatMessageUi> {
    override fun compare(o1: ChatMessageUi, o2: ChatMessageUi): Int = compareValues(o1.timeSeconds, o2.timeSeconds)
}
