/*
 * Holds one AI avatar configuration record as read from JSON by Gson, with each property bound to
 * a snake_case key by @SerializedName. Numeric ids and integer flags are decoded through custom
 * Long and Int adapters, and quick_questions through a string-list adapter.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter

/**
 * Kotlin callers must pass id, uid, aiName and aiType; the others default to null, zero or an
 * empty list. Each JSON key is fixed by its annotation, so renaming a property leaves the wire
 * format alone; for example, userName still maps to "uname".
 */
data class AIAvatarConfig(
    @SerializedName("id")
    @JsonAdapter(FlexibleLongAdapter::class)
    val id: Long,

    @SerializedName("uid")
    @JsonAdapter(FlexibleLongAdapter::class)
    val uid: Long,

    @SerializedName("ai_name")
    val aiName: String,

    @SerializedName("ai_type")
    val aiType: String,

    @SerializedName("ai_prompt")
    val aiPrompt: String? = null,

    @SerializedName("welcome_message")
    val welcomeMessage: String? = null,

    @SerializedName("quick_questions")
    @JsonAdapter(StringListAdapter::class)
    val quickQuestions: List<String> = emptyList(),

    @SerializedName("is_pinned")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isPinned: Int = 0,

    @SerializedName("pin_order")
    @JsonAdapter(FlexibleIntAdapter::class)
    val pinOrder: Int = 0,

    @SerializedName("status")
    @JsonAdapter(FlexibleIntAdapter::class)
    val status: Int = 0,

    @SerializedName("is_ai_avatar")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isAIAvatar: Int = 0,

    @SerializedName("uname")
    val userName: String? = null,

    @SerializedName("avatar")
    val userAvatar: String? = null
)
