/*
 * Function value that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.wrap

private val NullLazyItemKey: (Any?) -> Any? = { null }
