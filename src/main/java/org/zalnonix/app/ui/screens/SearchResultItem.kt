package org.zalnonix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mytg.api.v1.Api
import org.zalnonix.app.ui.AppUiState

/** Renders the search result row for the message at the given index. */
internal class SearchResultItem(
    private val items: List<Api.Message>,
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        SearchResultRow(message, state)
    }
}
