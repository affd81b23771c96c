package com.dalrorel.ty.ui.components

/**
 * 权限使用说明弹窗的数据结构，描述一次权限请求的用途、使用场景与用户选择。
 */
data class PermissionPurposeSpec(
    val permissionName: String,
    val featureName: String,
    val purposeDescription: String,
    val detailLines: List<String> = emptyList(),
    val confirmText: String = "继续授权",
    val dismissText: String = "暂不授权"
)
