/*
 * Default content-type function that returns null for every item.
 */
package com.dalrorel.ty.ui.profile

internal val CustomContentScreenDefaultContentType: (Any?) -> Any? = { null }
