/*
 * Top-level behavior groups, each value matching a BehaviorEventType prefix.
 */
package com.dalrorel.ty.utils

enum class BehaviorEventCategory(val value: String) {
    User("user"),
    Social("social"),
    Purchase("purchase"),
    Feature("feature"),
    Browse("browse")
}
