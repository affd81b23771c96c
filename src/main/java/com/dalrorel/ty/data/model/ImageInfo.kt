package com.dalrorel.ty.data.model

/**
 * 帖子图片（imgpack 项），与 data.api.ImageItem 为同一结构
 */
typealias ImageInfo = com.dalrorel.ty.data.api.ImageItem
