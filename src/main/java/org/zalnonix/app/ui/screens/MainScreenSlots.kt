/*
 * Keeps the main screen's small composable pieces as single lambda values in one object, so
 * callers get the same instance each time. These are the menu, new-chat and search icons and an
 * empty-result list row. Labels come from string resources when composed.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.theme.LocalPalette

/**
 * Holder for stable composable lambda instances used by the main screen.
 */
internal object MainScreenSlots {

  internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu))
  }

  /**
   * The LazyItemScope receiver means this is meant to be used as lazy list item content. The muted
   * color is read from the nearest LocalPalette provider.
   */
  internal val noMatchRow: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.no_match),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = LocalPalette.current.muted)
  }

  internal val newChatIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.new_chat))
  }

  /**
   * A null contentDescription leaves this icon unlabeled for accessibility services, unlike the
   * menu and new-chat icons.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
  }
}
