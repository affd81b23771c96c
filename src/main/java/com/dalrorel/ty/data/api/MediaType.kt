/*
 * Filter choices for the media library: everything, only videos, or only photos.
 */
package com.dalrorel.ty.data.api

/** 媒体库筛选标签 */
enum class MediaType {
    ALL,
    VIDEO,
    PHOTO
}
