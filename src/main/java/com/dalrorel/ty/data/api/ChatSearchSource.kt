/*
 * Lists three search origin values, which ChatSearchOpenRequest carries as its source.
 */
package com.dalrorel.ty.data.api

enum class ChatSearchSource {
    GLOBAL,
    PRIVATE_CHAT,
    GROUP_CHAT
}
