/*
 * Selects which setup step a sheet config describes: nickname or avatar prompt.
 */
package com.dalrorel.ty.data

enum class AIAvatarEntryMode {
    NICKNAME,
    AVATAR_PROMPT
}
