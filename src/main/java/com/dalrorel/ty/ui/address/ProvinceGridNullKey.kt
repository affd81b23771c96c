/*
 * Shared function object ignoring its argument and always returning null.
 */
package com.dalrorel.ty.ui.address

/**
 * 网格列表项的默认内容类型提供者（固定返回 null）
 */
private data object ProvinceGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
