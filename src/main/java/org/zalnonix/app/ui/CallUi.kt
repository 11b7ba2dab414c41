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
  /**
   * The default empty state means there is no call to show.
   */
  val visible: Boolean get() = state.isNotEmpty()
  /**
   * These literals must match the wire strings in CallModel.
   */
  val ringing: Boolean get() = state == "ringing"
  val ended: Boolean get() = state == "ended"
  val live: Boolean get() = state == "connecting" || state == "active"
}
