/*
 * A function object that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.trip

internal object TabBarDefaultContentType : (Any) -> Nothing? by { null }
