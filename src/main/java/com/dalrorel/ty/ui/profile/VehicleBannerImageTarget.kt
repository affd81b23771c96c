package com.dalrorel.ty.ui.profile

/** 图片目标：封面 / 自定义模块图片 */
internal enum class VehicleBannerImageTarget { COVER, CUSTOM_MODULE }
