package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

/**
 * Holder for stable composable lambda instances used by the new group screen.
 */
internal object NewGroupScreenSlots {

  /**
   * Both button labels are read from string resources, so they follow the device locale.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val createLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.create))
  }
}
