/*
 * Selector that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.address

private object AddressPickerNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
