/*
 * Draws one conversation row in a lazy list. It passes the row a callback that opens a
 * conversation by id through the view model.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.ConvRow

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<ConvRow>,
    state: AppUiState,
    vm: AppViewModel,
    index: Int,
) {
    // Index must be within items, otherwise the list lookup throws.
    val row = items[index]
    // Keyed on vm, so recompositions reuse one callback object until vm changes.
    val onOpen = remember(vm) { OpenConversationAction(vm) }
    ConversationRow(row, state, onOpen)
}
