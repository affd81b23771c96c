/*
 * Content-type function that returns null for any item, so every item counts as one type.
 */
package com.dalrorel.ty.ui.accessories

object SubCategoryTabsNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
