/*
 * Lists eleven post actions, from sharing and saving to editing, deleting and reporting.
 */
package com.dalrorel.ty.ui.detail

enum class PostShareType {
    SendMessage,
    MiniProgram,
    Wechat,
    Moments,
    ExtractAudio,
    SaveImage,
    GeneratePoster,
    CopyLink,
    Edit,
    Delete,
    Report
}
