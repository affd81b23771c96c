/*
 * Screenshot-parse request body; only image_base64 has no default.
 */
package com.dalrorel.ty.data.api

data class TripImportScreenshotParseRequest(
    val title: String = "",
    val source_url: String = "screenshot://local",
    val city_hint: String = "",
    val image_base64: String
)
