/*
 * Models who may join an activity: everyone, certified owners, or owners of specific vehicle
 * models, stored as a kind plus a normalized list of short model codes. The primary constructor
 * accepts only codes that are already normalized. The string constructor runs the companion
 * parsers over loose backend fields to derive both kind and codes. The option constructor maps a
 * picker choice. Display strings, backend type and CSV, optionIfExact and allowsCurrentUser all
 * read the stored kind and codes, and every alias-to-code step goes through normalizeModelCode.
 */
package com.dalrorel.ty.data.api

import java.util.Locale

/**
 * Participant-limit configuration of one activity.
 */
data class ActivityParticipantLimitConfiguration(
    val kind: Kind = Kind.ALL,
    val modelCodes: List<String> = emptyList()
) {
    enum class Kind {
        ALL,
        CERTIFIED,
        MODEL
    }

    init {
        // Codes must already be known short codes, without duplicates and in canonical order, or
        // this throws; for example ["my","m3"] fails because it normalizes to ["m3","my"].
        require(modelCodes == normalizeModelCodes(modelCodes)) {
            "modelCodes must be normalized before creating ActivityParticipantLimitConfiguration"
        }
    }

    /**
     * resolvedKind and resolvedModelCodes check the same inputs in the same branch order, so kind
     * and codes agree. Both return normalized lists, so the init check passes.
     */
    constructor(
        joinLimitType: String?,
        joinLimitModels: String?,
        legacyLimitCar: String?
    ) : this(
        kind = resolvedKind(
            joinLimitType = joinLimitType,
            joinLimitModels = joinLimitModels,
            legacyLimitCar = legacyLimitCar
        ),
        modelCodes = resolvedModelCodes(
            joinLimitType = joinLimitType,
            joinLimitModels = joinLimitModels,
            legacyLimitCar = legacyLimitCar
        )
    )

    /**
     * Every option other than ALL and CERTIFIED becomes MODEL, and option.backendModelCodes must
     * already be normalized or the init check throws.
     */
    constructor(option: ActivityParticipantLimitOption) : this(
        kind = when (option) {
            ActivityParticipantLimitOption.ALL -> Kind.ALL
            ActivityParticipantLimitOption.CERTIFIED -> Kind.CERTIFIED
            else -> Kind.MODEL
        },
        modelCodes = option.backendModelCodes
    )

    val isAll: Boolean
        get() = kind == Kind.ALL

    val displayLabel: String
        get() = when (kind) {
            Kind.ALL -> "全部用户"
            Kind.CERTIFIED -> "特斯拉认证车主"
            // Codes without a display name are dropped, and the rest are joined with "、"; for
            // example ["m3","my"] gives two names joined by one "、". If nothing is left, the
            // all-users label is used.
            Kind.MODEL -> modelCodes
                .mapNotNull { displayNameForModelCode(it) }
                .filter { it.isNotBlank() }
                .takeIf { it.isNotEmpty() }
                ?.joinToString("、")
                ?: "全部用户"
        }

    /**
     * For any kind other than ALL, displayName and displayText wrap displayLabel in a restricting
     * prefix or phrase.
     */
    val displayName: String
        get() = if (isAll) displayLabel else "仅$displayLabel"

    val displayText: String
        get() = if (isAll) displayLabel else "仅限${displayLabel}参与"

    val backendType: String
        get() = when (kind) {
            Kind.ALL -> "all"
            Kind.CERTIFIED -> "certified"
            Kind.MODEL -> "model"
        }

    /**
     * CERTIFIED always sends the fixed certified list, whatever modelCodes holds.
     */
    val backendModelCodes: List<String>
        get() = when (kind) {
            Kind.ALL -> emptyList()
            Kind.CERTIFIED -> certifiedModelCodes
            Kind.MODEL -> modelCodes
        }

    /**
     * For example ["m3","my"] gives "m3,my", which parseModelCodes splits back into the same
     * codes.
     */
    val backendModelsCsv: String
        get() = backendModelCodes.joinToString(",")

    val legacyLimitCarCsv: String
        get() = backendModelsCsv

    val optionIfExact: ActivityParticipantLimitOption?
        get() = when (kind) {
            Kind.ALL -> ActivityParticipantLimitOption.ALL
            Kind.CERTIFIED -> ActivityParticipantLimitOption.CERTIFIED
            // A single known code maps to its single-model option. A set of codes other than one
            // model or the full certified set has no exact option and yields null.
            Kind.MODEL -> when {
                modelCodes.size == 1 && modelCodes.firstOrNull() == "m3" -> ActivityParticipantLimitOption.MODEL3
                modelCodes.size == 1 && modelCodes.firstOrNull() == "my" -> ActivityParticipantLimitOption.MODELY
                modelCodes.size == 1 && modelCodes.firstOrNull() == "ms" -> ActivityParticipantLimitOption.MODELS
                modelCodes.size == 1 && modelCodes.firstOrNull() == "mx" -> ActivityParticipantLimitOption.MODELX
                modelCodes.size == 1 && modelCodes.firstOrNull() == "ct" -> ActivityParticipantLimitOption.CYBERTRUCK
                // Set comparison ignores order, so a MODEL config naming all five certified codes
                // is reported as CERTIFIED.
                modelCodes.toSet() == certifiedModelCodes.toSet() -> ActivityParticipantLimitOption.CERTIFIED
                else -> null
            }
        }

    fun allowsCurrentUser(istla: Int?, userModels: List<String>?): Boolean = when (kind) {
        Kind.ALL -> true
        // A null istla counts as 0. User models are normalized first, so an entry like "Model Y"
        // still matches "my".
        Kind.CERTIFIED -> (istla ?: 0) == 1 || normalizedUserModels(userModels).any { it in certifiedModelCodes }
        // A null or empty userModels list never matches a MODEL limit.
        Kind.MODEL -> normalizedUserModels(userModels).any { it in modelCodes }
    }

    companion object {
        /**
         * This list is already in canonical order, so using it as modelCodes passes the init
         * check.
         */
        val certifiedModelCodes = listOf("m3", "my", "ms", "mx", "ct")
        private val canonicalModelOrder = listOf("m3", "my", "ms", "mx", "ct")

        private fun resolvedKind(
            joinLimitType: String?,
            joinLimitModels: String?,
            legacyLimitCar: String?
        ): Kind {
            val normalizedType = normalizeType(joinLimitType)
            val parsedModels = parseModelCodes(joinLimitModels)
            val parsedLegacy = parseModelCodes(legacyLimitCar)
            val legacyLooksCertified = legacyLimitCar.looksLikeCertifiedDisplayText()
            val modelsLooksCertified = joinLimitModels.looksLikeCertifiedDisplayText()

            // An explicit "certified" or "all" type wins outright. Otherwise, certified-looking
            // text or a full certified code set in either field gives CERTIFIED before any field
            // is read as a model list.
            return when (normalizedType) {
                "certified" -> Kind.CERTIFIED
                "all" -> Kind.ALL
                "model" -> when {
                    legacyLooksCertified || modelsLooksCertified ||
                        parsedModels.looksLikeCertifiedLegacy() ||
                        parsedLegacy.looksLikeCertifiedLegacy() -> Kind.CERTIFIED
                    // Under the "model" type, joinLimitModels is preferred over legacyLimitCar.
                    parsedModels.isNotEmpty() -> Kind.MODEL
                    parsedLegacy.isNotEmpty() -> Kind.MODEL
                    else -> Kind.ALL
                }
                else -> when {
                    // With a missing or unrecognized type, legacyLimitCar is checked before
                    // joinLimitModels.
                    legacyLooksCertified || modelsLooksCertified -> Kind.CERTIFIED
                    parsedLegacy.looksLikeCertifiedLegacy() -> Kind.CERTIFIED
                    parsedLegacy.isNotEmpty() -> Kind.MODEL
                    parsedModels.looksLikeCertifiedLegacy() -> Kind.CERTIFIED
                    parsedModels.isNotEmpty() -> Kind.MODEL
                    else -> Kind.ALL
                }
            }
        }

        private fun resolvedModelCodes(
            joinLimitType: String?,
            joinLimitModels: String?,
            legacyLimitCar: String?
        ): List<String> {
            val normalizedType = normalizeType(joinLimitType)
            val parsedModels = parseModelCodes(joinLimitModels)
            val parsedLegacy = parseModelCodes(legacyLimitCar)
            val legacyLooksCertified = legacyLimitCar.looksLikeCertifiedDisplayText()
            val modelsLooksCertified = joinLimitModels.looksLikeCertifiedDisplayText()

            // These branches must mirror resolvedKind case by case; for example MODEL always pairs
            // with a nonempty list, and ALL pairs with an empty one.
            return when (normalizedType) {
                "certified" -> certifiedModelCodes
                "all" -> emptyList()
                "model" -> when {
                    legacyLooksCertified || modelsLooksCertified -> certifiedModelCodes
                    parsedModels.looksLikeCertifiedLegacy() || parsedLegacy.looksLikeCertifiedLegacy() -> certifiedModelCodes
                    parsedModels.isNotEmpty() -> normalizeModelCodes(parsedModels)
                    else -> normalizeModelCodes(parsedLegacy)
                }
                else -> when {
                    legacyLooksCertified || modelsLooksCertified -> certifiedModelCodes
                    parsedLegacy.looksLikeCertifiedLegacy() -> certifiedModelCodes
                    parsedLegacy.isNotEmpty() -> normalizeModelCodes(parsedLegacy)
                    parsedModels.looksLikeCertifiedLegacy() -> certifiedModelCodes
                    parsedModels.isNotEmpty() -> normalizeModelCodes(parsedModels)
                    else -> emptyList()
                }
            }
        }

        /**
         * The value is trimmed and lowercased, and anything other than the three backend types,
         * including null or blank, becomes null so the fallback branches apply.
         */
        private fun normalizeType(raw: String?): String? =
            when (val value = raw?.trim()?.lowercase(Locale.getDefault()).orEmpty()) {
                "certified", "all", "model" -> value
                else -> null
            }

        // Known codes first in canonical order, then any remaining ones.
        private fun normalizeModelCodes(codes: List<String>): List<String> {
            val normalized = codes.mapNotNull { normalizeModelCode(it) }
            // LinkedHashSet drops repeats and keeps insertion order; for example ["MY","m3","my"]
            // becomes ["m3","my"].
            val ordered = LinkedHashSet<String>()
            canonicalModelOrder.forEach { if (it in normalized) ordered.add(it) }
            normalized.forEach { ordered.add(it) }
            return ordered.toList()
        }

        private fun parseModelCodes(raw: String?): List<String> {
            val value = raw?.trim().orEmpty()
            if (value.isBlank()) return emptyList()
            // Certified display text stands for the whole certified list, so
            // looksLikeCertifiedLegacy is true for the result.
            if (value.looksLikeCertifiedDisplayText()) return certifiedModelCodes
            return normalizeModelCodes(
                value
                    .split(Regex("[,;|、\\s]+"))
                    .mapNotNull { normalizeModelCode(it) }
            )
        }

        private fun normalizedUserModels(userModels: List<String>?): List<String> =
            normalizeModelCodes(userModels ?: emptyList())

        private fun String?.looksLikeCertifiedDisplayText(): Boolean {
            val raw = this?.trim()?.lowercase(Locale.getDefault()).orEmpty()
            // This is a substring match, so any text containing one of the two owner phrases or
            // "certified" counts, and null counts as false.
            return raw.contains("认证车主") || raw.contains("特斯拉车主") || raw.contains("certified")
        }

        private fun List<String>.looksLikeCertifiedLegacy(): Boolean {
            val normalized = normalizeModelCodes(this)
            // This is true only for exactly the five certified codes in any order; an empty list
            // or a subset such as ["m3","my"] is false.
            return normalized.isNotEmpty() && normalized.toSet() == certifiedModelCodes.toSet()
        }

        private fun normalizeModelCode(raw: String?): String? {
            val value = raw?.trim()?.lowercase(Locale.getDefault()).orEmpty()
            if (value.isBlank()) return null
            // Certified phrases are rejected here so that certified labels never turn into a model
            // code.
            if (value.contains("certified") || value.contains("认证车主") || value.contains("特斯拉车主")) {
                return null
            }
            // Every character outside a-z and 0-9 is removed, so "Model 3" becomes "model3" and
            // maps to "m3", and "Cyber-Truck" maps to "ct".
            val compact = value.replace(Regex("[^a-z0-9]"), "")
            return when {
                compact in setOf("m3", "model3", "u_model_3", "umodel3") -> "m3"
                compact in setOf("my", "modely", "u_model_y", "umodely") -> "my"
                compact in setOf("ms", "models", "u_model_s", "umodels") -> "ms"
                compact in setOf("mx", "modelx", "u_model_x", "umodelx") -> "mx"
                compact in setOf("ct", "cybertruck", "u_model_ct", "umodelct") -> "ct"
                compact == "m3" -> "m3"
                compact == "my" -> "my"
                compact == "ms" -> "ms"
                compact == "mx" -> "mx"
                compact == "ct" -> "ct"
                else -> null
            }
        }

        /**
         * Raw aliases are accepted because the code is normalized first. Unknown codes return
         * null, which displayLabel drops.
         */
        fun displayNameForModelCode(code: String): String? = when (normalizeModelCode(code)) {
            "m3" -> "Model 3"
            "my" -> "Model Y"
            "ms" -> "Model S"
            "mx" -> "Model X"
            "ct" -> "Cybertruck"
            else -> null
        }
    }
}
