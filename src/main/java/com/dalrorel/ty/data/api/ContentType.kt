/*
 * Maps numeric content type codes to kinds, each with a display title.
 */
package com.dalrorel.ty.data.api

/**
 * type 1 图文(POST)，type 2 视频(REELS)
 */
enum class ContentType(val value: Int, val title: String) {
    POST(1, "图文"),
    REELS(2, "视频")
}
