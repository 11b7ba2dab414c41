/*
 * Keeps two shared RowScope composable lambdas, each drawing one Text from a string resource, so
 * every caller gets the same instance.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

// Compose lambda objects for static Composable parameters
public object SetPasswordScreenSlots {
  /**
   * Run this lambda only inside a composition, because stringResource needs one.
   */
  internal val finishLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.finish))
  }

  internal val backLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.back))
  }
}
