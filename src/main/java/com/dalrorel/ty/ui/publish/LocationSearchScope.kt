/*
 * Enumerates two location search scopes, each carrying a fixed title string.
 */
package com.dalrorel.ty.ui.publish

enum class LocationSearchScope(val title: String) {
    LOCAL("本地"),
    NATIONAL("全国");
}
