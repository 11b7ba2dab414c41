/*
 * Holds one call's display state built by CallModel.apply; an empty state, as in the default
 * value, hides the call.
 */
package org.zalnonix.app.ui

data class CallUi(
  val callId: String = "",
  val convId: String = "",
  val state: String = "",
  val caller: String = "",
  val group: Boolean = false,
  val muted: Boolean = false,
  val reason: String = "",
  val error: String = "",
  val participants: List<String> = emptyList(),
) {
  val visible: Boolean get() = state.isNotEmpty()
  val ringing: Boolean get() = state == CallModel.RINGING
  val ended: Boolean get() = state == CallModel.ENDED
  /**
   * Ringing counts as not yet live.
   */
  val live: Boolean get() = state == CallModel.CONNECTING || state == CallModel.ACTIVE
}
