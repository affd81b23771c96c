/*
 * Maps each participant-limit option to its display labels and to the values sent to the backend,
 * which are a type string and a list of model codes. The configuration property is built from the
 * option's kind plus backendModelCodes, so these two stay in step. fromConfiguration goes the
 * other way and delegates the match entirely to the configuration object.
 */
package com.dalrorel.ty.data.api

enum class ActivityParticipantLimitOption {
    ALL,
    CERTIFIED,
    MODEL3,
    MODELY,
    MODELS,
    MODELX,
    CYBERTRUCK;

    val displayLabel: String
        get() = when (this) {
            ALL -> "全部用户"
            CERTIFIED -> "特斯拉认证车主"
            MODEL3 -> "Model 3车主"
            MODELY -> "Model Y车主"
            MODELS -> "Model S车主"
            MODELX -> "Model X车主"
            CYBERTRUCK -> "Cybertruck车主"
        }

    /** Label prefixed with “仅” for every option except [ALL]. */
    val displayName: String
        get() = when (this) {
            ALL -> displayLabel
            else -> "仅$displayLabel"
        }

    /** Label wrapped as “仅限…参与” for every option except [ALL]. */
    val displayText: String
        get() = when (this) {
            ALL -> displayLabel
            else -> "仅限${displayLabel}参与"
        }

    /**
     * ALL sets only the kind. CERTIFIED gets its own kind. The five single-model options all share
     * kind MODEL and differ only in their model codes.
     */
    val configuration: ActivityParticipantLimitConfiguration
        get() = when (this) {
            ALL -> ActivityParticipantLimitConfiguration(kind = ActivityParticipantLimitConfiguration.Kind.ALL)
            CERTIFIED -> ActivityParticipantLimitConfiguration(
                kind = ActivityParticipantLimitConfiguration.Kind.CERTIFIED,
                modelCodes = backendModelCodes
            )
            else -> ActivityParticipantLimitConfiguration(
                kind = ActivityParticipantLimitConfiguration.Kind.MODEL,
                modelCodes = backendModelCodes
            )
        }

    /**
     * This follows the same three-way split as configuration. Five options collapse to "model", so
     * the specific model has to come from backendModelCodes.
     */
    val backendType: String
        get() = when (this) {
            ALL -> "all"
            CERTIFIED -> "certified"
            else -> "model"
        }

    /**
     * Each single-model option has exactly one code and ALL has none. CERTIFIED reuses the shared
     * list held on ActivityParticipantLimitConfiguration.
     */
    val backendModelCodes: List<String>
        get() = when (this) {
            ALL -> emptyList()
            CERTIFIED -> ActivityParticipantLimitConfiguration.certifiedModelCodes
            MODEL3 -> listOf("m3")
            MODELY -> listOf("my")
            MODELS -> listOf("ms")
            MODELX -> listOf("mx")
            CYBERTRUCK -> listOf("ct")
        }

    companion object {
        /**
         * The result can be null and comes wholly from the configuration's optionIfExact.
         */
        fun fromConfiguration(configuration: ActivityParticipantLimitConfiguration): ActivityParticipantLimitOption? =
            configuration.optionIfExact

    }
}
