package com.dalrorel.ty.ui.components

// Default content type for lazy list items: always null
object NullItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
