package com.dalrorel.ty.ui.accessories

/** items 的默认 lambda：忽略条目参数，始终返回 null。 */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key means items fall back to the list's default keying.
     */
    override fun invoke(item: Any?): Any? = null
}
