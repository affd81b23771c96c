/*
 * Supplies one fixed, in-memory demo vehicle and its history: a list entry, live detail, trips
 * with GPS points, charge sessions, battery-health snapshots and a dashboard summary, all built
 * from the API model types without network or storage access. Every record shares the same car id
 * and VIN constants, so anything that filters by car sees one consistent vehicle. Object
 * properties initialize top to bottom, so the dashboard summary and the trip details are declared
 * after the lists they read by position, and they depend on the order of those lists. Trip point
 * lists stay private and are reached only through demoTripDetail by session id, with each point
 * built by demoTripPoint.
 */
package com.dalrorel.ty.data

import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo
import com.dalrorel.ty.data.api.TeslaVehicleInfo
import com.dalrorel.ty.data.api.VehicleBatteryHealthSnapshot
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripDashboardSummary
import com.dalrorel.ty.data.api.VehicleTripDetailResponse
import com.dalrorel.ty.data.api.VehicleTripPoint
import com.dalrorel.ty.data.api.VehicleTripSession

/**
 * Singleton whose values are all created once, on first access to the object, and are shared by
 * every caller.
 */
object DemoVehicleData {
    /**
     * Used as both id and vehicleId of demoVehicle and as carId on every session, snapshot and
     * trip point, so lookups or filters by car id match all demo records together.
     */
    private const val DEMO_CAR_ID = "demo_vehicle_001"
    /**
     * Repeated on every record next to the car id.
     */
    private const val DEMO_VIN = "5YJ3E1EA4KF888888"
    /**
     * An Android asset URI, loaded from the app's bundled assets. The vehicle list entry and the
     * detail view share it.
     */
    private const val DEMO_IMAGE_ASSET = "file:///android_asset/vehicles/mytesla_ct.png"

    /**
     * Vehicle list entry. Its values are literals, and none is computed from the lists below.
     */
    val demoVehicle = TeslaVehicleInfo(
        id = DEMO_CAR_ID,
        vehicleId = DEMO_CAR_ID,
        vin = DEMO_VIN,
        displayName = "Cybertruck",
        state = "online",
        existingTripRecordsCount = 1,
        vehicleImageUrl = DEMO_IMAGE_ASSET,
        carTypeCode = "m3",
        year = "2020",
        batteryModel = "Standard",
    )

    /**
     * Live status for the detail screen: parked at speed 0 with charging complete, so power,
     * voltage, current, rate and timeToFullCharge are all 0.0. chargeLimitSoc 80 lies inside the
     * 50..100 min/max range and matches every battery snapshot, and the native and plain
     * coordinates are equal.
     */
    val demoDetailInfo = TeslaVehicleDetailInfo(
        carImage = DEMO_IMAGE_ASSET,
        carName = "Cybertruck",
        carState = "parked",
        carSpeed = 0,
        carStateTxt = "驻车",
        latitude = 22.54,
        longitude = 114.06,
        nativeLatitude = 22.54,
        nativeLongitude = 114.06,
        batteryLevel = 60,
        batteryRange = 250.0,
        unit = "km",
        chargingState = "Complete",
        chargingStateTxt = "充电完成",
        chargePortLatch = "Engaged",
        chargeLimitSoc = 80,
        chargeLimitSocMax = 100,
        chargeLimitSocMin = 50,
        chargePower = 0.0,
        chargeVoltage = 0.0,
        chargeCurrent = 0.0,
        chargeAddedEnergy = 18.6,
        chargeAddedRange = 0.0,
        chargeRate = 0.0,
        chargeCurrentRequest = 16,
        chargeCurrentRequestMax = 32,
        timeToFullCharge = 0.0,
        chargePort = false,
        scheduledDepartureTime = null,
        scheduledChargingPending = false,
        scheduledChargingStartTime = null,
        isUserPresent = false,
        carLocked = true,
        sentryMode = false,
        valetMode = false,
        isClimateOn = false,
        climateKeeper = "off",
        fanStatus = 0,
        insideTemp = 20.0,
        outsideTemp = 18.0,
        defrostMode = 0,
        driverTemp = 22.0,
        passengerTemp = 22.0,
        minAvailTemp = 15.0,
        maxAvailTemp = 28.0,
        seatHeaterLeft = 0,
        seatHeaterRight = 0,
        seatHeaterRearLeft = 0,
        seatHeaterRearCenter = 0,
        seatHeaterRearRight = 0,
        odometer = 15000.0,
        carVer = "2023.44.30.1",
        carColor = "Pearl White Multi-Coat",
        carInterior = "Black",
        carWheel = "18\" Aero Wheels",
        carModel = "Model 3",
        carYear = "2023",
    )

    /**
     * Newest first. Index 0 is the only active trip, carrying lastLat/lastLon and lastBatteryLevel
     * but no end fields, while completed trips carry endLat/endLon, endBatteryLevel and
     * finishedAt. The dashboard and demoTripDetails pick entries by these positions. Each
     * durationSeconds spans start to last record, e.g. 2820 s = 47 min, and each distanceMeters
     * equals the final point's meters in the matching detail.
     */
    val demoVehicleTripSessions = listOf(
        VehicleTripSession(
            id = 900001,
            userId = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            tripStatus = "active",
            startLat = 22.5402,
            startLon = 114.0579,
            lastLat = 22.5638,
            lastLon = 114.0934,
            startBatteryLevel = 60,
            lastBatteryLevel = 56,
            maxSpeed = 86,
            distanceMeters = 18400,
            durationSeconds = 2820,
            recordCount = 8,
            startedAt = "2026-04-12 08:10:00",
            lastRecordedAt = "2026-04-12 08:57:00",
            createdAt = "2026-04-12 08:10:00",
            updatedAt = "2026-04-12 08:57:00",
        ),
        VehicleTripSession(
            id = 900002,
            userId = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            tripStatus = "completed",
            startLat = 22.5324,
            startLon = 114.0488,
            endLat = 22.5936,
            endLon = 113.9738,
            startBatteryLevel = 68,
            endBatteryLevel = 59,
            maxSpeed = 102,
            distanceMeters = 36200,
            durationSeconds = 3180,
            recordCount = 14,
            startedAt = "2026-04-10 18:26:00",
            finishedAt = "2026-04-10 19:19:00",
            createdAt = "2026-04-10 18:26:00",
            updatedAt = "2026-04-10 19:19:00",
        ),
        VehicleTripSession(
            id = 900003,
            userId = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            tripStatus = "completed",
            startLat = 22.5471,
            startLon = 114.0822,
            endLat = 22.5183,
            endLon = 114.0416,
            startBatteryLevel = 72,
            endBatteryLevel = 66,
            maxSpeed = 78,
            distanceMeters = 12800,
            durationSeconds = 1680,
            recordCount = 9,
            startedAt = "2026-04-09 09:12:00",
            finishedAt = "2026-04-09 09:40:00",
            createdAt = "2026-04-09 09:12:00",
            updatedAt = "2026-04-09 09:40:00",
        ),
    )

    /**
     * Newest first, so the dashboard's firstOrNull() yields the home session 910001. Both sessions
     * are completed and none is in progress, and the dashboard sets activeChargeSession to null.
     * Battery levels rise from start to end, e.g. 24 to 80 for the home session.
     */
    val demoVehicleChargeSessions = listOf(
        VehicleChargeSession(
            id = 910001,
            userId = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            chargeStatus = "completed",
            source = "demo",
            category = "家庭慢充",
            chargeState = "充电完成",
            startBatteryLevel = 24,
            endBatteryLevel = 80,
            peakPowerKw = 11.0,
            averagePowerKw = 7.3,
            minPowerKw = 0.0,
            chargerCurrent = 15.8,
            chargerVoltage = 226.0,
            batteryTemperature = 38.5,
            energyAddedKwh = 28.9,
            priceLabel = "家庭电价",
            chargeCost = 46,
            startedAt = "2026-04-08 23:10:00",
            finishedAt = "2026-04-09 05:42:00",
            lastRecordedAt = "2026-04-09 05:42:00",
            createdAt = "2026-04-08 23:10:00",
            updatedAt = "2026-04-09 05:42:00",
        ),
        VehicleChargeSession(
            id = 910002,
            userId = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            chargeStatus = "completed",
            source = "demo",
            category = "特友超充",
            chargeState = "充电完成",
            startBatteryLevel = 18,
            endBatteryLevel = 72,
            peakPowerKw = 118.0,
            averagePowerKw = 78.0,
            minPowerKw = 0.0,
            chargerCurrent = 195.0,
            chargerVoltage = 387.0,
            batteryTemperature = 41.7,
            energyAddedKwh = 46.8,
            priceLabel = "超充电价",
            chargeCost = 28,
            startedAt = "2026-04-03 14:18:00",
            finishedAt = "2026-04-03 14:52:00",
            lastRecordedAt = "2026-04-03 14:52:00",
            createdAt = "2026-04-03 14:18:00",
            updatedAt = "2026-04-03 14:52:00",
        ),
    )

    /**
     * Oldest first, unlike the trip and charge lists, so the dashboard takes lastOrNull() for the
     * latest snapshot. Rated mileage falls by about 1 km per snapshot (372 down to 366) while the
     * odometer climbs to 15000.0, which matches odometer in demoDetailInfo.
     */
    val demoBatteryHealthSnapshots = listOf(
        VehicleBatteryHealthSnapshot(
            id = 920001,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-03-12",
            chargeLimitSoc = 80,
            batteryRange = 372.0,
            estimatedFullRange = 458.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14280.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920002,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-03-16",
            chargeLimitSoc = 80,
            batteryRange = 371.0,
            estimatedFullRange = 457.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14410.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920003,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-03-20",
            chargeLimitSoc = 80,
            batteryRange = 370.0,
            estimatedFullRange = 456.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14568.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 118.0,
            latestChargeType = "特友超充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920004,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-03-24",
            chargeLimitSoc = 80,
            batteryRange = 369.0,
            estimatedFullRange = 455.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14692.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920005,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-03-28",
            chargeLimitSoc = 80,
            batteryRange = 368.0,
            estimatedFullRange = 454.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14795.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920006,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-04-01",
            chargeLimitSoc = 80,
            batteryRange = 367.0,
            estimatedFullRange = 453.0,
            bestEstimatedFullRange = 468.0,
            odometer = 14876.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 118.0,
            latestChargeType = "特友超充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920007,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-04-05",
            chargeLimitSoc = 80,
            batteryRange = 366.0,
            estimatedFullRange = 452.5,
            bestEstimatedFullRange = 468.0,
            odometer = 14938.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
        VehicleBatteryHealthSnapshot(
            id = 920008,
            uid = 0L,
            carId = DEMO_CAR_ID,
            vin = DEMO_VIN,
            snapshotDate = "2026-04-09",
            chargeLimitSoc = 80,
            batteryRange = 366.0,
            estimatedFullRange = 452.0,
            bestEstimatedFullRange = 468.0,
            odometer = 15000.0,
            batteryLevel = 80,
            isCharging = false,
            maxChargePowerKw = 11.0,
            latestChargeType = "家庭慢充",
        ),
    )

    /**
     * Built from the lists above by position. getOrNull(1) is the newest completed trip only
     * because index 0 holds the active one, which firstOrNull() returns as activeTrip. Month
     * counts, distance, energy and cost are literals, not sums over the lists. retentionPercent
     * follows from the latest snapshot: 452.0 / 468.0 ≈ 0.966, giving 96.6, and declinePercent is
     * 100 − 96.6 = 3.4. Reordering any list changes which records appear here.
     */
    val demoVehicleTripDashboardSummary = VehicleTripDashboardSummary(
        tripSummary = VehicleTripDashboardSummary.TripSummary(
            monthTripCount = 12,
            monthDistanceMeters = 428600,
            latestCompletedTrip = demoVehicleTripSessions.getOrNull(1),
            activeTrip = demoVehicleTripSessions.firstOrNull(),
        ),
        chargeSummary = VehicleTripDashboardSummary.ChargeSummary(
            monthChargeCount = 5,
            monthEnergyKwh = 118.4,
            monthEstimatedCostCny = 92.6,
            activeChargeSession = null,
            latestCompletedChargeSession = demoVehicleChargeSessions.firstOrNull(),
        ),
        batteryHealth = VehicleTripDashboardSummary.BatteryHealthSummary(
            latestSnapshot = demoBatteryHealthSnapshots.lastOrNull(),
            historicalBestFullRange = 468.0,
            retentionPercent = 96.6,
            declinePercent = 3.4,
        ),
    )

    /**
     * One detail per session, tied by index into demoVehicleTripSessions, so that list needs at
     * least three entries or object initialization throws. Point arguments run id, trip id, lat,
     * lon, speed, battery, cumulative meters, time. Each list starts and ends at speed 0, so the
     * first and last points become stops. The last point's coordinates, battery and meters equal
     * the session's end or last values, and recordCount equals the number of points listed.
     */
    private val demoTripDetails = listOf(
        VehicleTripDetailResponse(
            session = demoVehicleTripSessions[0],
            points = listOf(
                demoTripPoint(930001, 900001, 22.5402, 114.0579, 0, 60, 0, "2026-04-12 08:10:00"),
                demoTripPoint(930002, 900001, 22.5448, 114.0643, 28, 60, 2100, "2026-04-12 08:16:00"),
                demoTripPoint(930003, 900001, 22.5496, 114.0715, 46, 59, 4700, "2026-04-12 08:23:00"),
                demoTripPoint(930004, 900001, 22.5539, 114.0788, 62, 58, 8200, "2026-04-12 08:31:00"),
                demoTripPoint(930005, 900001, 22.5578, 114.0849, 68, 58, 11200, "2026-04-12 08:39:00"),
                demoTripPoint(930006, 900001, 22.5606, 114.0884, 52, 57, 14100, "2026-04-12 08:46:00"),
                demoTripPoint(930007, 900001, 22.5622, 114.0912, 36, 57, 16500, "2026-04-12 08:52:00"),
                demoTripPoint(930008, 900001, 22.5638, 114.0934, 0, 56, 18400, "2026-04-12 08:57:00"),
            ),
            recordCount = 8,
            success = true,
        ),
        VehicleTripDetailResponse(
            session = demoVehicleTripSessions[1],
            points = listOf(
                demoTripPoint(930101, 900002, 22.5324, 114.0488, 0, 68, 0, "2026-04-10 18:26:00"),
                demoTripPoint(930102, 900002, 22.5459, 114.0288, 48, 66, 7300, "2026-04-10 18:37:00"),
                demoTripPoint(930103, 900002, 22.5598, 114.0102, 72, 64, 15100, "2026-04-10 18:47:00"),
                demoTripPoint(930104, 900002, 22.5741, 113.9941, 88, 62, 23600, "2026-04-10 18:58:00"),
                demoTripPoint(930105, 900002, 22.5862, 113.9812, 60, 60, 30900, "2026-04-10 19:10:00"),
                demoTripPoint(930106, 900002, 22.5936, 113.9738, 0, 59, 36200, "2026-04-10 19:19:00"),
            ),
            recordCount = 6,
            success = true,
        ),
        VehicleTripDetailResponse(
            session = demoVehicleTripSessions[2],
            points = listOf(
                demoTripPoint(930201, 900003, 22.5471, 114.0822, 0, 72, 0, "2026-04-09 09:12:00"),
                demoTripPoint(930202, 900003, 22.5408, 114.0736, 34, 71, 2900, "2026-04-09 09:18:00"),
                demoTripPoint(930203, 900003, 22.5333, 114.0624, 46, 69, 6800, "2026-04-09 09:24:00"),
                demoTripPoint(930204, 900003, 22.5254, 114.0517, 39, 67, 10200, "2026-04-09 09:31:00"),
                demoTripPoint(930205, 900003, 22.5183, 114.0416, 0, 66, 12800, "2026-04-09 09:40:00"),
            ),
            recordCount = 5,
            success = true,
        ),
    )

    /**
     * Linear search on session id. It returns the detail for 900001, 900002 or 900003 and null for
     * any other id, and the same instance comes back on every call.
     */
    fun demoTripDetail(tripId: Long): VehicleTripDetailResponse? = demoTripDetails.firstOrNull { it.session.id == tripId }

    /**
     * Fills the fields that stay constant across demo points: serverId reuses the point id, the
     * real coordinates copy lat/lon, heading is 0, pluggedIn is false, and all three timestamps
     * are recordedAt. Speed alone decides motion, so 0 gives stop, parked and moving false, while
     * 28 gives drive, driving and true. distanceMeters becomes odometerMeters, which therefore
     * counts from the trip's start, not from the vehicle odometer.
     */
    private fun demoTripPoint(
        id: Long,
        tripId: Long,
        latitude: Double,
        longitude: Double,
        speed: Int,
        batteryLevel: Int,
        distanceMeters: Int,
        recordedAt: String,
    ): VehicleTripPoint = VehicleTripPoint(
        id = id,
        sessionId = tripId,
        serverId = id,
        userId = 0L,
        carId = DEMO_CAR_ID,
        vin = DEMO_VIN,
        pointType = if (speed == 0) "stop" else "drive",
        dataSource = "demo",
        lat = latitude,
        lon = longitude,
        realLat = latitude,
        realLon = longitude,
        heading = 0,
        speed = speed,
        batteryLevel = batteryLevel,
        shiftState = if (speed == 0) "parked" else "driving",
        pluggedIn = false,
        moving = speed > 0,
        odometerMeters = distanceMeters,
        recordedAt = recordedAt,
        createdAt = recordedAt,
        updatedAt = recordedAt,
    )
}
