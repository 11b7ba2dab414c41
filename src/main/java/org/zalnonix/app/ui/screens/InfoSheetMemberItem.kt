/*
 * Draws one lazy-list member row: the row is looked up by index in the constructor's list and
 * passed to MemberItem with the shared state and a removal handler.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.MemberRow

// Item renderer for member rows in the info sheet.
internal class InfoSheetMemberItem(
    private val items: List<MemberRow>,
    private val state: AppUiState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Remembered per view model, so recompositions reuse one InfoSheetRemoveMember instead of
        // creating another.
        val onRemove = remember(vm) { InfoSheetRemoveMember(vm) }
        MemberItem(row, state, onRemove)
    }
}
