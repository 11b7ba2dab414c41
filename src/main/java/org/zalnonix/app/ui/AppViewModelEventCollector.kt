/*
 * Forwards every event collected from a flow straight to the view model's event handler, one at a
 * time.
 */
package org.zalnonix.app.ui

import kotlinx.coroutines.flow.FlowCollector

import mytg.api.v1.Api

/** Hands each pushed event to [AppViewModel.onEvent]. */
internal class AppViewModelEventCollector(private val model: AppViewModel) : FlowCollector<Api.Event> {
  override suspend fun emit(value: Api.Event) {
    model.onEvent(value)
  }
}
