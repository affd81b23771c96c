/*
 * Builds ready-made PermissionPurposeSpec values for camera, notification, location, media-reading
 * and album-saving prompts. Each function returns a new spec with a fixed permission name and
 * fixed detail lines. Confirm and dismiss text keep their defaults.
 */
package com.dalrorel.ty.ui.components

/**
 * 常见权限场景的预设文案。
 */
object PermissionPurposeSpecs {
    fun avatarCamera(): PermissionPurposeSpec = camera(
        featureName = "更换头像-拍照",
        purposeDescription = "用于拍摄并上传新的头像照片，帮助你完成资料编辑。",
        detailLines = listOf(
            "仅在你主动点击“更换头像 > 拍照”时申请和使用。",
            "不会在后台持续调用相机。"
        )
    )

    /**
     * Only the feature name varies, so every scan screen shows the same purpose and detail lines.
     */
    fun qrCamera(featureName: String = "扫码识别"): PermissionPurposeSpec = camera(
        featureName = featureName,
        purposeDescription = "用于扫描二维码、识别核销码或拍摄扫码图片。",
        detailLines = listOf(
            "仅在你进入扫码功能并点击授权后使用。",
            "不会用于与你当前扫码功能无关的拍摄。"
        )
    )

    fun notifications(featureName: String = "消息与提醒通知"): PermissionPurposeSpec = PermissionPurposeSpec(
        permissionName = "通知权限",
        featureName = featureName,
        purposeDescription = "用于向你发送聊天消息、系统通知、车辆提醒等重要消息。",
        detailLines = listOf(
            "关闭后你仍可在 App 内查看消息，但无法及时接收系统提醒。"
        )
    )

    /**
     * Both texts are required because no default location wording exists, while the two detail
     * lines stay fixed.
     */
    fun location(featureName: String, purposeDescription: String): PermissionPurposeSpec =
        PermissionPurposeSpec(
            permissionName = "位置信息权限",
            featureName = featureName,
            purposeDescription = purposeDescription,
            detailLines = listOf(
                "仅在你主动使用定位相关功能时获取当前位置。",
                "用于附近推荐、地址定位或发布位置信息，不会在后台持续定位。"
            )
        )

    /**
     * Both texts have defaults, so a call with no arguments gives the content-publishing wording.
     */
    fun mediaLibrary(
        featureName: String = "发布内容选择",
        purposeDescription: String = "用于读取你选中的图片或视频，完成内容发布、封面选择等操作。"
    ): PermissionPurposeSpec = PermissionPurposeSpec(
        permissionName = "相册/媒体读取权限",
        featureName = featureName,
        purposeDescription = purposeDescription,
        detailLines = listOf(
            "仅在你主动选择图片或视频时读取所选内容。"
        )
    )

    /**
     * The fixed purpose sentence embeds contentDescription, so it must read naturally as the
     * object of "save to the album".
     */
    fun saveToAlbum(featureName: String, contentDescription: String): PermissionPurposeSpec = PermissionPurposeSpec(
        permissionName = "存储/相册写入权限",
        featureName = featureName,
        purposeDescription = "用于将${contentDescription}保存到你的系统相册，便于分享或留存。",
        detailLines = listOf(
            "仅在你主动点击保存时使用，不会自动写入其它内容。"
        )
    )

    /**
     * Both avatarCamera and qrCamera use this, so they share one camera permission name.
     */
    private fun camera(
        featureName: String,
        purposeDescription: String,
        detailLines: List<String>
    ): PermissionPurposeSpec = PermissionPurposeSpec(
        permissionName = "相机权限",
        featureName = featureName,
        purposeDescription = purposeDescription,
        detailLines = detailLines
    )
}
