/*
 * File-private holder of the string fields for one transport card, compared by value as a data
 * class.
 */
package com.dalrorel.ty.ui.trip

private data class TransportCardInfo(
    val mode: String,
    val number: String,
    val fromName: String,
    val toName: String,
    val departTime: String,
    val arriveTime: String,
    val duration: String,
    val extraNote: String,
    val noteSummary: String,
)
