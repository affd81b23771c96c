/*
 * Import sheet stages; recognizeScreenshot moves the sheet to Review on success and back to Input
 * on error.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripImportStage {
    Input,
    Review,
    Manual
}
