package org.zalnonix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mytg.api.v1.Api
import org.zalnonix.app.ui.AppUiState

/** Renders the search result row for the message at the given index. */
internal class SearchResultItem(
    private val items: List<Any?>,
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item in this list must be an Api.Message, or the cast throws ClassCastException.
        val message = items[index] as Api.Message
        SearchResultRow(message, state)
    }
}
