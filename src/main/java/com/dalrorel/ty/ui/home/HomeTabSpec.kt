/*
 * Pairs a home tab kind with its title text.
 */
package com.dalrorel.ty.ui.home

internal data class HomeTabSpec(val kind: HomeTabKind, val title: String)
