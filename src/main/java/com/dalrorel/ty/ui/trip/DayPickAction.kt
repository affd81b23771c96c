/*
 * Names the two ways a day pick applies: move or copy.
 */
package com.dalrorel.ty.ui.trip

internal enum class DayPickAction { Move, Copy }
