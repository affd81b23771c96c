/*
 * The five kinds of tab the home screen can describe.
 */
package com.dalrorel.ty.ui.home

internal enum class HomeTabKind { Map, GroupBuy, Feed, Active, Shop }
