/*
 * Holds the vehicle dashboard payload as Gson reads it, grouping trip, charge and battery-health
 * figures into three nested summaries whose fields map to snake_case JSON keys.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and any section
 * missing from the JSON becomes an empty summary rather than null.
 */
data class VehicleTripDashboardSummary(
    @SerializedName("trip_summary")
    val tripSummary: TripSummary = TripSummary(),
    @SerializedName("charge_summary")
    val chargeSummary: ChargeSummary = ChargeSummary(),
    @SerializedName("battery_health")
    val batteryHealth: BatteryHealthSummary = BatteryHealthSummary()
) {
    /**
     * Month totals default to zero, while the active and latest completed trips stay null when the
     * JSON omits them.
     */
    data class TripSummary(
        @SerializedName("month_trip_count")
        val monthTripCount: Int = 0,
        @SerializedName("month_distance_meters")
        val monthDistanceMeters: Int = 0,
        @SerializedName("active_trip")
        val activeTrip: VehicleTripSession? = null,
        @SerializedName("latest_completed_trip")
        val latestCompletedTrip: VehicleTripSession? = null
    )

    /**
     * The per-100 km ratios are nullable, unlike the month totals, so a ratio the server did not
     * send stays distinct from a real zero.
     */
    data class ChargeSummary(
        @SerializedName("month_charge_count")
        val monthChargeCount: Int = 0,
        @SerializedName("month_energy_kwh")
        val monthEnergyKwh: Double = 0.0,
        @SerializedName("month_estimated_cost_cny")
        val monthEstimatedCostCny: Double = 0.0,
        @SerializedName("cost_per_100km_cny")
        val costPer100kmCny: Double? = null,
        @SerializedName("energy_per_100km_kwh")
        val energyPer100kmKwh: Double? = null,
        @SerializedName("active_charge_session")
        val activeChargeSession: VehicleChargeSession? = null,
        @SerializedName("latest_completed_charge_session")
        val latestCompletedChargeSession: VehicleChargeSession? = null
    )

    /**
     * Nothing is derived here; retention and decline percentages are kept exactly as received.
     */
    data class BatteryHealthSummary(
        @SerializedName("latest_snapshot")
        val latestSnapshot: VehicleBatteryHealthSnapshot? = null,
        @SerializedName("historical_best_full_range")
        val historicalBestFullRange: Double? = null,
        @SerializedName("retention_percent")
        val retentionPercent: Double? = null,
        @SerializedName("decline_percent")
        val declinePercent: Double? = null
    )
}
