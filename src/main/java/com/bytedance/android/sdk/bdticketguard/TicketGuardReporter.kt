/*
 * Builds flat JSON payloads for key, signing and CSR errors and passes each to reportEvent.
 * reportEvent tags the payload and forwards it to a monitor that is created lazily. A throwable
 * becomes its stack-trace text. reportEvent changes the passed object in place.
 */
package com.bytedance.android.sdk.bdticketguard

import android.util.Log

import org.json.JSONObject

object TicketGuardReporter {

  /**
   * The monitor is created on first use by the default synchronized lazy, so concurrent first
   * reports share one instance.
   */
  private val monitor by lazy(MonitorFactory)

  // Tags every event with the SDK markers before handing it to the monitor.
  @JvmStatic
  fun reportEvent(event: String, params: JSONObject) {
    // Writes into the caller's object, and these keys overwrite any values already there.
    params.put("params_for_special", "uc_login")
    params.put("bd_ticket_sdk_version", "0.0.1")
    monitor.onEvent(event, params)
  }

  @JvmStatic
  fun reportKeyError(
    level: Int,
    errorCode: Int,
    error: Throwable?,
    duration: Long,
    isFirstGenerate: Boolean,
    attemptCount: Int,
  ) {
    val extra = JSONObject()
    extra.put("level", level)
    extra.put("error_code", errorCode)
    extra.put("error_desc", stackTraceToString(error))
    extra.put("duration", duration)
    // Booleans are sent as numbers, so true is sent as 1.
    extra.put("is_first_generate", if (isFirstGenerate) 1 else 0)
    extra.put("attempt_count", attemptCount)
    reportEvent("bd_ticket_guard_get_private_key", extra)
    // A first generation sends the same payload twice under two event names. The second round of
    // tagging rewrites the same values.
    if (isFirstGenerate) {
      reportEvent("bd_ticket_guard_get_public_key", extra)
    }
  }

  @JvmStatic
  fun reportSignError(
    errorCode: Int,
    errorDesc: String?,
    duration: Long,
    attemptCount: Int,
    path: String,
  ) {
    val extra = JSONObject()
    extra.put("error_code", errorCode)
    // If errorDesc is null, put removes the key, so the event has no error_desc at all.
    extra.put("error_desc", errorDesc)
    extra.put("duration", duration)
    extra.put("attempt_count", attemptCount)
    extra.put("path", path)
    reportEvent("bd_ticket_guard_sign_client_data", extra)
  }

  @JvmStatic
  fun reportCsrError(errorCode: Int, error: Throwable?, attemptCount: Int) {
    val extra = JSONObject()
    extra.put("error_code", errorCode)
    extra.put("error_desc", stackTraceToString(error))
    extra.put("attempt_count", attemptCount)
    reportEvent("bd_ticket_guard_get_csr", extra)
  }

  // Empty string when there is no throwable.
  fun stackTraceToString(error: Throwable?): String {
    return error?.let { Log.getStackTraceString(it) } ?: ""
  }
}
