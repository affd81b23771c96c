/*
 * Enumerates the two kinds of action an ActiveDetailBottomAction can carry.
 */
package com.dalrorel.ty.ui.active

enum class ActiveDetailActionKind {
    OPEN_LATEST_ORDER,
    START_JOIN,
}
