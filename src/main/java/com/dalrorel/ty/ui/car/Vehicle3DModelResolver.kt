/*
 * Chooses which glTF model file and which wrap color a vehicle view should render, working from
 * loosely structured vehicle data. resolveVehicle3DRenderConfig runs two independent chains. The
 * model chain gathers hints from model strings, detail fields, the image URL and one VIN
 * character, normalizes them, and tests them in a fixed priority order. The paint chain picks the
 * first non-blank color token from detail data or image URLs and maps it to an RGB Color by
 * substring matching. Every helper is a pure function over strings, so no state is shared and call
 * order does not matter.
 */
package com.dalrorel.ty.ui.car

import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.TeslaVehicleInfo

/**
 * Builds the render config. A null modelFile means no known model matched, which is left for the
 * caller to handle.
 */
internal fun resolveVehicle3DRenderConfig(
    vehicle: TeslaVehicleInfo?,
    detail: TeslaVehicleDetailInfo?,
    isDemoMode: Boolean,
    isPendingDelivery: Boolean,
    fallbackImageUrl: String?
): Vehicle3DRenderConfig {
    val modelPath = resolveVehicle3DModelFile(
        vehicle = vehicle,
        detail = detail,
        isDemoMode = isDemoMode,
        isPendingDelivery = isPendingDelivery
    )
    val paintToken = resolveVehiclePaintToken(
        vehicle = vehicle,
        detail = detail,
        fallbackImageUrl = fallbackImageUrl
    )
    return Vehicle3DRenderConfig(
        modelFile = modelPath,
        wrapColor = wrapColorFromToken(paintToken)
    )
}

private fun resolveVehicle3DModelFile(
    vehicle: TeslaVehicleInfo?,
    detail: TeslaVehicleDetailInfo?,
    isDemoMode: Boolean,
    isPendingDelivery: Boolean
): String? {
    // Demo and pending-delivery cases skip every hint and always get the same file, even when
    // vehicle is null.
    if (isDemoMode || isPendingDelivery) {
        return "Cybertruck.gltf"
    }
    if (vehicle == null) return null
    // A null odrStat counts as 1, so only an explicit 0 forces this file.
    if ((vehicle.odrStat ?: 1) == 0) {
        return "Cybertruck.gltf"
    }

    // Example: "MY-LR" is lowercased and split on non-alphanumerics, and its first token gives
    // "my".
    val modelCodeRaw = normalizeModelCode(vehicle.models.orEmpty())
    // Falls back to id when vin is null, so an id is read by the same fourth-character rule.
    val modelCodeFromVin = modelCodeFromVin(vehicle.vin ?: vehicle.id)
    val modelCodeFromImg = inferModelCodeFromImageUrl(vehicle.img)
    // All hints are joined and stripped of spaces and separators, so "Model Y" becomes "modely"
    // and "Long Range" becomes "longrange". Substring checks below rely on this.
    val modelHint = normalizeHint(
        listOfNotNull(
            vehicle.models,
            detail?.carModel,
            detail?.carName,
            detail?.carYear,
            detail?.carVer,
            vehicle.year,
            vehicle.ver,
            modelCodeFromImg,
            modelCodeFromVin
        ).joinToString(" ")
    )

    // Takes the first 20xx found, so detail year wins. For "2023 2025" the result is 2023.
    val carYear = inferredModelYear(
        listOfNotNull(detail?.carYear, vehicle.year, vehicle.ver, modelHint).joinToString(" ")
    )

    // Checked first, so a vehicle whose hints match both the "cybertruck" and "modely" checks
    // still resolves to the Cybertruck file.
    val isCybertruck = modelHint.contains("cybertruck") ||
        modelHint.contains("cyberbeast") ||
        isCybertruckCode(modelCodeRaw) ||
        isCybertruckCode(modelCodeFromImg) ||
        isCybertruckCode(modelCodeFromVin)
    if (isCybertruck) return "Cybertruck.gltf"

    val isModelY = modelHint.contains("modely") ||
        modelHint.contains("mdly") ||
        isModelYCode(modelCodeRaw) ||
        isModelYCode(modelCodeFromImg) ||
        isModelYCode(modelCodeFromVin)

    val isModel3 = modelHint.contains("model3") ||
        modelHint.contains("mdl3") ||
        isModel3Code(modelCodeRaw) ||
        isModel3Code(modelCodeFromImg) ||
        isModel3Code(modelCodeFromVin)

    // Year checks cover both a literal "2024" anywhere in the hint and a parsed year, so a year of
    // 2026 also selects this file.
    if (isModel3 && (
            modelHint.contains("highland") ||
                modelHint.contains("poppyseed") ||
                modelHint.contains("2024") ||
                (carYear ?: 0) >= 2024
            )
    ) {
        return "Poppyseed.gltf"
    }

    if (isModelY && (
            modelHint.contains("2025") ||
                modelHint.contains("juniper") ||
                modelHint.contains("bayberry") ||
                (carYear ?: 0) >= 2025
            )
    ) {
        // Only newer model-Y matches reach this point. Without any trim keyword the result is the
        // E41 file.
        return if (
            modelHint.contains("premium") ||
            modelHint.contains("longrange") ||
            modelHint.contains("awd")
        ) {
            "Bayberry.gltf"
        } else {
            "BayberryE41.gltf"
        }
    }

    // Older or undated matches land here. Model Y is tested before Model 3, so ambiguous hints
    // favor the model-Y file.
    if (isModelY) return "ModelY_High.gltf"
    if (isModel3) return "Model3_High.gltf"
    return null
}

private fun resolveVehiclePaintToken(
    vehicle: TeslaVehicleInfo?,
    detail: TeslaVehicleDetailInfo?,
    fallbackImageUrl: String?
): String? {
    // Detail color wins over the vehicle image, which wins over the fallback URL. A detail color
    // is returned as free text, not a code, which is why wrapColorFromToken matches both codes and
    // words.
    return listOfNotNull(
        detail?.carColor?.trim(),
        inferPaintCodeFromImageUrl(vehicle?.img),
        inferPaintCodeFromImageUrl(fallbackImageUrl)
    ).firstOrNull { it.isNotBlank() }?.trim()
}

private fun wrapColorFromToken(rawColor: String?): Color {
    val color = rawColor.orEmpty().lowercase()
    // Branches are tried in order, so code groups beat word groups. For example, "pmsg" maps to
    // 0.52 gray before "silver" is considered, and "redwood" matches "red".
    return when {
        "pbsb" in color ||
            "pmsb" in color ||
            "solidblack" in color ||
            "diamonbla" in color ||
            "diamondbla" in color ||
            "diamondblack" in color ||
            "diamond black" in color ||
            "星钻黑" in color -> Color(0.03f, 0.03f, 0.04f)

        "ppsw" in color ||
            "pearlwhite" in color ||
            "multicoatwhite" in color -> Color(1f, 1f, 1f)

        "ppsb" in color ||
            "pmbl" in color ||
            "deepblue" in color -> Color(0.09f, 0.25f, 0.46f)

        "ppmr" in color ||
            "pr01" in color ||
            "ultrared" in color -> Color(0.74f, 0.08f, 0.08f)

        "pmng" in color ||
            "pmsg" in color ||
            "pn00" in color ||
            "pn01" in color ||
            "pmss" in color ||
            "quicksilver" in color -> Color(0.52f, 0.53f, 0.55f)

        "ultra red" in color ||
            "red multi-coat" in color ||
            "red" in color ||
            "红" in color -> Color(0.74f, 0.08f, 0.08f)

        "deep blue" in color ||
            "blue" in color ||
            "蓝" in color -> Color(0.09f, 0.25f, 0.46f)

        "solid black" in color ||
            "black" in color ||
            "diamonbla" in color ||
            "diamondbla" in color ||
            "diamondblack" in color ||
            "diamond black" in color ||
            "星钻黑" in color ||
            "黑" in color -> Color(0.09f, 0.09f, 0.10f)

        "pearl white" in color ||
            "white" in color ||
            "白" in color -> Color(1f, 1f, 1f)

        "stealth grey" in color ||
            "gray" in color ||
            "grey" in color ||
            "灰" in color -> Color(0.36f, 0.37f, 0.39f)

        "quicksilver" in color ||
            "silver" in color ||
            "银" in color -> Color(0.67f, 0.68f, 0.70f)

        else -> Color.White
    }
}

private fun inferPaintCodeFromImageUrl(imageUrl: String?): String? {
    if (imageUrl.isNullOrBlank()) return null
    val normalized = imageUrl.lowercase()
    // The whole URL is scanned first, so any color word in the path or host is matched before the
    // options parameter is read.
    inferPaintCodeFromText(normalized)?.let { return it }
    // The parse or query lookup can throw, for example on a non-hierarchical URI. Any failure
    // yields null instead of propagating.
    return runCatching {
        val optionRaw = Uri.parse(imageUrl).getQueryParameter("options").orEmpty().lowercase()
        inferPaintCodeFromText(optionRaw)
    }.getOrNull()
}

private fun inferPaintCodeFromText(rawText: String?): String? {
    val value = rawText.orEmpty()
    if (value.isBlank()) return null
    val normalized = value.lowercase()
    normalized.let {
        // The first listed code found as a substring is returned, in list order rather than
        // position in the text.
        val teslaCode = listOf(
            "pbsb",
            "pmsb",
            "ppsw",
            "ppsb",
            "pmbl",
            "ppmr",
            "pr01",
            "pmng",
            "pmsg",
            "pn00",
            "pn01",
            "pmss"
        ).firstOrNull { code -> code in it }
        if (teslaCode != null) return teslaCode
        // Word checks run in this order, so "black/red" yields "pbsb". Every word maps to a code
        // that wrapColorFromToken recognizes.
        if ("solid black" in it ||
            "black" in it ||
            "diamonbla" in it ||
            "diamondbla" in it ||
            "diamondblack" in it ||
            "diamond black" in it ||
            "星钻黑" in it ||
            "黑" in it
        ) return "pbsb"
        if ("pearl white" in it || "white" in it || "白" in it) return "ppsw"
        if ("deep blue" in it || "blue" in it || "蓝" in it) return "pmbl"
        if ("ultra red" in it || "red" in it || "红" in it) return "pr01"
        if ("quicksilver" in it || "silver" in it || "银" in it) return "pmss"
        if ("stealth grey" in it || "gray" in it || "grey" in it || "灰" in it) return "pn00"
    }
    return null
}

private fun inferModelCodeFromImageUrl(imageUrl: String?): String {
    if (imageUrl.isNullOrBlank()) return ""
    val normalized = imageUrl.lowercase()
    // Parses the original string so query values keep their case, then normalizes them. A parse
    // failure falls through to the substring checks.
    val fromQuery = runCatching {
        Uri.parse(imageUrl).getQueryParameter("model").orEmpty()
    }.getOrDefault("")
    if (fromQuery.isNotBlank()) return normalizeModelCode(fromQuery)
    // Only the "ct" branch tests the word "cybertruck", which the model-Y and model-3 branches
    // cannot do. "models" can appear inside other text, and it still maps to "ms".
    return when {
        "model=ct" in normalized || "cybertruck" in normalized -> "ct"
        "model=my" in normalized -> "my"
        "model=m3" in normalized -> "m3"
        "model=mx" in normalized || "modelx" in normalized -> "mx"
        "model=ms" in normalized || "models" in normalized -> "ms"
        else -> ""
    }
}

private fun normalizeModelCode(rawValue: String): String {
    val value = rawValue.trim()
    if (value.isEmpty()) return ""
    // If the text has no alphanumeric token, as with "--", the untouched trimmed value is
    // normalized instead.
    return normalizeHint(value.lowercase().split(Regex("[^a-z0-9]+")).firstOrNull().orEmpty().ifEmpty { value })
}

private fun normalizeHint(value: String): String {
    // Removes whitespace, underscores, hyphens, plus signs, parentheses and slashes after
    // lowercasing.
    return value.lowercase().replace(Regex("[\\s_\\-\\+\\(\\)/]"), "")
}

private fun inferredModelYear(rawValue: String): Int? {
    return Regex("(20[0-9]{2})").find(rawValue)?.value?.toIntOrNull()
}

/**
 * Reads only the fourth character, case-insensitively. A string of three or fewer characters, or
 * an unlisted character, gives "" and so matches no model check.
 */
private fun modelCodeFromVin(vin: String): String {
    if (vin.length <= 3) return ""
    return when (vin[3].uppercaseChar()) {
        'X' -> "mx"
        'S' -> "ms"
        '3' -> "m3"
        'Y' -> "my"
        'C', 'T' -> "ct"
        else -> ""
    }
}

/**
 * The code is normalized again, so raw values like "MY_L" are accepted. Anything starting with
 * "my" counts, including "myl".
 */
private fun isModelYCode(code: String): Boolean {
    val normalized = normalizeModelCode(code)
    if (normalized.isEmpty()) return false
    return normalized == "my" ||
        normalized == "myl" ||
        normalized == "mdly" ||
        normalized.startsWith("my") ||
        "modely" in normalized
}

/**
 * Any code starting with "m3", such as "m3lr", counts, as does "model3" anywhere in it.
 */
private fun isModel3Code(code: String): Boolean {
    val normalized = normalizeModelCode(code)
    if (normalized.isEmpty()) return false
    return normalized == "m3" ||
        normalized == "mdl3" ||
        normalized.startsWith("m3") ||
        "model3" in normalized
}

/**
 * Empty input returns false, so the blank codes from failed URL or VIN inference never match.
 */
private fun isCybertruckCode(code: String): Boolean {
    val normalized = normalizeModelCode(code)
    if (normalized.isEmpty()) return false
    return normalized == "ct" || "cybertruck" in normalized || "cyberbeast" in normalized
}
