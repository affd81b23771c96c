/*
 * Names the two actions that can be taken on a message: revoke or delete.
 */
package com.dalrorel.ty.ui.message

internal enum class MessageAction { Revoke, Delete }
