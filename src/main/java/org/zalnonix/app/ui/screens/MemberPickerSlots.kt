package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R

/**
 * Holder for stable composable lambda instances used by the member picker.
 */
internal object MemberPickerSlots {

  // Renders nothing for the given item.
  internal val emptyTrailing: @Composable RowScope.(String) -> Unit = {}

  /**
   * The icon is fixed at 16 dp whatever its default size, and the remove label gives screen
   * readers something to announce.
   */
  internal val removeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.remove),
        modifier = Modifier.size(16.dp))
  }
}
