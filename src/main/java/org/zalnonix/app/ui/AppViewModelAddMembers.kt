package org.zalnonix.app.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import mytg.api.v1.Api

import org.zalnonix.app.core.internalErrorResult

/** Adds several users to one group, one command at a time. The first failure shows its error
 * and ends the batch. Nothing more is written once the user has moved to another conversation.
 * The group is refreshed if at least one member was added. The caller has already counted this
 * batch in [AppViewModel.busyCount], and it is released here. */
internal suspend fun AppViewModel.addMembers(todo: List<String>, convId: String) {
  var okCount = 0
  var failed = false
  try {
    for (name in todo) {
      // Stop once the conversation has changed, so this group does not touch another one's state.
      if (convId != _state.value.currentConvId) return
      val command = Api.Command.newBuilder()
        .setAddMember(Api.AddMember.newBuilder().setGroupId(convId).setUsername(name))
        .build()
      val r = try {
        core.call(command)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates instead of becoming an error result.
        throw e
      } catch (e: Exception) {
        // Any other exception becomes an error result, using the class name when there is no
        // message.
        internalErrorResult(e.message ?: e.javaClass.simpleName)
      }
      // Checked again because the conversation can change while the call is suspended.
      if (convId != _state.value.currentConvId) return
      // One failure ends the batch.
      if (r.error != Api.ApiError.API_OK) {
        _state.update { it.copy(chatError = errorText(r)) }
        failed = true
        break
      }
      okCount++
    }
    // An empty list also clears the error and skips the refresh.
    if (!failed) _state.update { it.copy(chatError = "") }
    // Only when someone joined.
    if (okCount > 0) refreshGroup()
  } finally {
    // Runs after every early return above, exactly once per call.
    if (--busyCount == 0) _state.update { it.copy(busy = false) }
  }
}
