/*
 * Holds an address as optional province, city, district and street regions plus free-text detail,
 * defaulting to empty.
 */
package com.dalrorel.ty.data.region

data class ParsedAddress(
    val province: Region4Level? = null,
    val city: Region4Level? = null,
    val district: Region4Level? = null,
    val street: Region4Level? = null,
    val detail: String = "",
)
