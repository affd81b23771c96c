/*
 * Holds one shared, insertion-ordered, mutable string-to-string map that any code in the module
 * can use.
 */
package com.dalrorel.ty.ui.car

internal object TripAddressCache {
    val labels: MutableMap<String, String> = LinkedHashMap()
}
