package org.zalnonix.app.ui

import mytg.api.v1.Api

object CallModel {
  // Wire strings for the call state.
  const val RINGING = "ringing"
  const val CONNECTING = "connecting"
  const val ACTIVE = "active"
  const val ENDED = "ended"

  /**
   * Unknown states map to an empty string, which apply rejects.
   */
  fun stateName(s: Api.CallState): String = when (s) {
    Api.CallState.CALL_RINGING -> RINGING
    Api.CallState.CALL_CONNECTING -> CONNECTING
    Api.CallState.CALL_ACTIVE -> ACTIVE
    Api.CallState.CALL_ENDED -> ENDED
    else -> ""
  }

  /** Folds one call event into the call state.
   *
   * Returns null for a blank call id or an unknown wire state, so the caller keeps the
   * current call. */
  fun apply(cur: CallUi, ci: Api.CallInfo, reason: String): CallUi? {
    val s = stateName(ci.state)
    if (s.isEmpty() || ci.callId.isEmpty()) return null
    // A repeat of the current call keeps its disconnect reason; anything else starts clean —
    // unless this event *is* "ended", whose reason is exactly what we carry.
    val same = ci.callId == cur.callId
    return CallUi(
      callId = ci.callId,
      convId = ci.convId,
      state = s,
      caller = ci.caller,
      group = ci.group,
      muted = ci.muted,
      reason = if (s == ENDED) reason else if (same) cur.reason else "",
      error = if (same) cur.error else "",
      participants = ci.participantsList.toList(),
    )
  }

  /** Whether an ended group call with reason "failed" or "ended" is dropped from the known
   * group calls. */
  fun forgetsGroupCall(ci: Api.CallInfo, reason: String): Boolean =
    ci.group && ci.state == Api.CallState.CALL_ENDED &&
      (reason == "failed" || reason == "ended")

  /**
   * Keeps group calls by conversation id; non-group events and endings with other reasons leave
   * the set as is. For example, {"g1"} with a ringing call in "g2" gives {"g1","g2"}, and "g1"
   * then ending as "failed" gives {"g2"}.
   */
  fun groupCallsAfter(
    groupCalls: Set<String>, ci: Api.CallInfo, reason: String,
  ): Set<String> {
    if (!ci.group) return groupCalls
    return when {
      forgetsGroupCall(ci, reason) -> groupCalls - ci.convId
      ci.state != Api.CallState.CALL_ENDED -> groupCalls + ci.convId
      else -> groupCalls
    }
  }
}
