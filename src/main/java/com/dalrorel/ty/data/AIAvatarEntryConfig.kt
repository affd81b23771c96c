/*
 * Describes how the setup sheet opens: its mode, the prompt texts, whether to show registration
 * success, whether to start on the avatar step with existing images, and the profile name. Three
 * factories build the presets. nickname is the coordinator's default, and the two avatar presets
 * differ only in startInAvatar and initialAvatars.
 */
package com.dalrorel.ty.data

data class AIAvatarEntryConfig(
    val mode: AIAvatarEntryMode,
    val greetingText: String,
    val placeholderText: String,
    val modelDisplayName: String,
    val showRegisterSuccess: Boolean,
    val startInAvatar: Boolean,
    val initialAvatars: List<String>,
    val profileUname: String
) {
    companion object {
        /**
         * Only preset with showRegisterSuccess true and an empty profileUname, and the value
         * complete() resets to.
         */
        fun nickname(): AIAvatarEntryConfig {
            return AIAvatarEntryConfig(
                mode = AIAvatarEntryMode.NICKNAME,
                greetingText = "你好特友，怎么称呼？",
                placeholderText = "输入你的昵称...",
                modelDisplayName = "Nano Banana 2",
                showRegisterSuccess = true,
                startInAvatar = false,
                initialAvatars = emptyList(),
                profileUname = ""
            )
        }

        fun avatarPrompt(profileUname: String): AIAvatarEntryConfig {
            return AIAvatarEntryConfig(
                mode = AIAvatarEntryMode.AVATAR_PROMPT,
                greetingText = "你好，请描述你想生成的头像.",
                placeholderText = "请描述头像内容。",
                modelDisplayName = "Nano Banana 2",
                showRegisterSuccess = false,
                startInAvatar = false,
                initialAvatars = emptyList(),
                profileUname = profileUname
            )
        }

        /**
         * Same mode and texts as avatarPrompt, but starts on the avatar step and passes the list
         * through unchanged, even when it is empty.
         */
        fun avatarExisting(profileUname: String, initialAvatars: List<String>): AIAvatarEntryConfig {
            return AIAvatarEntryConfig(
                mode = AIAvatarEntryMode.AVATAR_PROMPT,
                greetingText = "你好，请描述你想生成的头像.",
                placeholderText = "请描述头像内容。",
                modelDisplayName = "Nano Banana 2",
                showRegisterSuccess = false,
                startInAvatar = true,
                initialAvatars = initialAvatars,
                profileUname = profileUname
            )
        }
    }
}
