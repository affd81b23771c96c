/*
 * Lists four states of a wake-up attempt, Idle through Failed.
 */
package com.dalrorel.ty.viewmodel

enum class TeslaWakeUpStatus {
    Idle,
    WakingUp,
    Checking,
    Failed,
}
