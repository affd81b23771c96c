package com.dalrorel.ty.data.region

/**
 * 4 级行政区划 (省/市/区/街道)
 *
 * 字段:
 *  - id          : 主键
 *  - pid         : 父级 id
 *  - deep        : 深度层级
 *  - name        : 原始名称 (如 "安徽省" / "北京市")
 *  - pinyinPrefix: 拼音首字母 (用于索引侧栏 A-Z 定位)
 *  - pinyin      : 拼音全称
 *  - extId       : 扩展 id
 *  - extName     : 简名 ("安徽" / "北京"), 界面展示优先用此字段
 */
data class Region4Level(
    val id: Int,
    val pid: Int,
    val deep: Int,
    val name: String,
    val pinyinPrefix: String,
    val pinyin: String,
    val extId: String,
    val extName: String,
) {
    /** 界面展示用名称: extName 优先, 为空时 fallback 到 name */
    val displayName: String get() = extName.ifEmpty { name }

    /** 拼音首字母 (大写), 用于侧栏索引分组; 无拼音时为 "#" */
    val firstLetter: String get() = pinyinPrefix.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
}
