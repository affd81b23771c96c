package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.TeslaVehicleDetailInfo

import kotlinx.coroutines.flow.FlowCollector

/**
 * Listens to the real-time telemetry stream, resets the reconnect counter on
 * every update and applies the received vehicle detail.
 */
internal class TelemetryStreamCollector(
    private val viewModel: CarViewModel
) : FlowCollector<TeslaVehicleDetailInfo> {
    override suspend fun emit(value: TeslaVehicleDetailInfo) {
        // Any update arriving proves the stream is live, so the reconnect counter restarts at zero
        // before the detail is applied.
        viewModel.telemetryReconnectAttempt = 0
        viewModel.applyVehicleDetail(value, source = "telemetry-stream")
    }
}
