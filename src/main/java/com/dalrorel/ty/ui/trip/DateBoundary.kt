/*
 * File-private enum naming the start or end side of a date.
 */
package com.dalrorel.ty.ui.trip

private enum class DateBoundary { Start, End }
