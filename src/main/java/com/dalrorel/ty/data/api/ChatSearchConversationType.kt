/*
 * Maps the API's conversation type strings to two enum values.
 */
package com.dalrorel.ty.data.api

enum class ChatSearchConversationType(val rawValue: String) {
    PRIVATE("private"),
    GROUP("group");

    companion object {
        fun fromRawValue(rawValue: String?): ChatSearchConversationType {
            // Matching is exact and case-sensitive, so null, "Group" or any unknown string yields
            // PRIVATE.
            return values().find { it.rawValue == rawValue } ?: PRIVATE
        }
    }
}
